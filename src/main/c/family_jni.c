/* libfamily_jni: no Java code declares a native method, so the library holds none. */
