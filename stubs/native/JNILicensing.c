/* Stand-in for the maker's native licensing library JNILicensing (not served by any registry): it never holds a licence. */
#include <jni.h>

/* The natives of com.ixvovex.pro.license.jni.JNALicensing (JNI, loaded with System.load by NativeLoader). */

JNIEXPORT void JNICALL Java_com_ixvovex_pro_license_jni_JNALicensing_connect(JNIEnv *env, jobject self, jstring profile)
{
	/* no licence is ever obtained */
}

JNIEXPORT jboolean JNICALL Java_com_ixvovex_pro_license_jni_JNALicensing_isConnected(JNIEnv *env, jobject self, jboolean reconnect)
{
	return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_ixvovex_pro_license_jni_JNALicensing_getCustomerText(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}
