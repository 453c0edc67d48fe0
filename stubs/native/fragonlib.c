/*
 * Stand-in for the engine's native side of com.fennetra.lib.FragonLib (library "fragonlib"):
 * TestAdd returns the sum; LoadDll copies the hot-update assembly's bytes into the runtime's
 * image (kept here until the next load) and reports how many bytes it took.
 */
#include <jni.h>
#include <stdlib.h>

static jbyte *assembly_image;
static jsize assembly_size;

JNIEXPORT jint JNICALL Java_com_fennetra_lib_FragonLib_TestAdd(JNIEnv *env, jclass cls, jint a, jint b)
{
    return a + b;
}

JNIEXPORT jint JNICALL Java_com_fennetra_lib_FragonLib_LoadDll(JNIEnv *env, jclass cls, jbyteArray dll_bytes)
{
    jsize n = (*env)->GetArrayLength(env, dll_bytes);
    jbyte *image = malloc(n > 0 ? n : 1);
    if (image == NULL)
        return 0;
    (*env)->GetByteArrayRegion(env, dll_bytes, 0, n, image);
    free(assembly_image);
    assembly_image = image;
    assembly_size = n;
    return assembly_size;
}

/* Test side (MainActivityTest.loadedAssembly): reads back the image the last LoadDll took. */
JNIEXPORT jbyteArray JNICALL Java_com_fennetra_main_MainActivityTest_loadedAssembly(JNIEnv *env, jclass cls)
{
    jbyteArray image = (*env)->NewByteArray(env, assembly_size);
    (*env)->SetByteArrayRegion(env, image, 0, assembly_size, assembly_image);
    return image;
}
