/*
 * SgpUtility ネイティブ処理 (JNI)
 * com.solrodex.sgp.SgpUtility の native メソッド
 */
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

/* ファイル名省略時の記録ファイル (1行目:端末ID, 以降:package=auth\tgoogle\tfacebook) */
#define RECORD_FILE ".sgp_record"

/* 文字列の取得 (null は "") */
static const char *get_chars(JNIEnv *env, jstring str)
{
	return (str == NULL) ? "" : (*env)->GetStringUTFChars(env, str, NULL);
}

static void release_chars(JNIEnv *env, jstring str, const char *chars)
{
	if (str != NULL) {
		(*env)->ReleaseStringUTFChars(env, str, chars);
	}
}

/* static String フィールドの取得 */
static jstring get_static_string(JNIEnv *env, const char *className, const char *fieldName)
{
	jclass cls = (*env)->FindClass(env, className);
	jfieldID fid = (*env)->GetStaticFieldID(env, cls, fieldName, "Ljava/lang/String;");
	return (jstring) (*env)->GetStaticObjectField(env, cls, fid);
}

/*
 * ファイルパスの作成
 * isExternal: 外部ストレージの共通領域 / false: アプリのファイル領域
 * svno ごとに別ファイル (<dir>/<file>.<svno>)
 * return 0:成功 -1:ディレクトリ取得失敗
 */
static int make_path(JNIEnv *env, jobject context, jstring strFile, jboolean isExternal, jint svno, char *path, size_t size)
{
	jobject dir;
	if (isExternal) {
		jclass cls = (*env)->FindClass(env, "android/os/Environment");
		jmethodID mid = (*env)->GetStaticMethodID(env, cls, "getExternalStorageDirectory", "()Ljava/io/File;");
		dir = (*env)->CallStaticObjectMethod(env, cls, mid);
	} else {
		jclass cls = (*env)->GetObjectClass(env, context);
		jmethodID mid = (*env)->GetMethodID(env, cls, "getFilesDir", "()Ljava/io/File;");
		dir = (*env)->CallObjectMethod(env, context, mid);
	}
	if (dir == NULL) {
		return -1;
	}
	jclass fileCls = (*env)->GetObjectClass(env, dir);
	jmethodID pathMid = (*env)->GetMethodID(env, fileCls, "getAbsolutePath", "()Ljava/lang/String;");
	jstring jdir = (jstring) (*env)->CallObjectMethod(env, dir, pathMid);

	const char *cdir = get_chars(env, jdir);
	const char *cname = (strFile == NULL) ? RECORD_FILE : get_chars(env, strFile);
	snprintf(path, size, "%s/%s.%d", cdir, cname, (int) svno);
	release_chars(env, strFile, cname);
	release_chars(env, jdir, cdir);
	return 0;
}

/* NT端末判定 (root化端末: su コマンドがある) 0:NT以外 1:NT */
JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeCheckNT(JNIEnv *env, jclass clazz, jobject context)
{
	static const char *suPaths[] = {
		"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", NULL
	};
	for (int ii = 0; suPaths[ii] != NULL; ii++) {
		if (access(suPaths[ii], F_OK) == 0) {
			return 1;
		}
	}
	return 0;
}

/* ファイル削除 return 0:削除済み(ファイル無し含む) 1:失敗 */
JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeDeleteFile(JNIEnv *env, jclass clazz, jobject context, jstring strFile, jboolean isExternal, jint svno)
{
	char path[PATH_MAX];
	if (make_path(env, context, strFile, isExternal, svno, path, sizeof(path)) != 0) {
		return 1;
	}
	if ((remove(path) != 0) && (errno != ENOENT)) {
		return 1;
	}
	return 0;
}

/* ファイル読み込み return ファイル内容 (ファイル無しは null) */
JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeReadFile(JNIEnv *env, jclass clazz, jobject context, jstring strFile, jboolean isExternal, jint svno)
{
	char path[PATH_MAX];
	if (make_path(env, context, strFile, isExternal, svno, path, sizeof(path)) != 0) {
		return NULL;
	}
	FILE *fp = fopen(path, "rb");
	if (fp == NULL) {
		return NULL;
	}
	fseek(fp, 0, SEEK_END);
	long len = ftell(fp);
	fseek(fp, 0, SEEK_SET);
	char *buf = malloc(len + 1);
	size_t nn = fread(buf, 1, len, fp);
	buf[nn] = '\0';
	fclose(fp);
	jstring ret = (*env)->NewStringUTF(env, buf);
	free(buf);
	return ret;
}

/* ファイル書き込み return 0:成功 1:失敗 */
JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeWriteFile(JNIEnv *env, jclass clazz, jobject context, jstring strFile, jboolean isExternal, jint svno, jstring strData)
{
	char path[PATH_MAX];
	if (make_path(env, context, strFile, isExternal, svno, path, sizeof(path)) != 0) {
		return 1;
	}
	FILE *fp = fopen(path, "wb");
	if (fp == NULL) {
		return 1;
	}
	const char *data = get_chars(env, strData);
	int err = (fputs(data, fp) < 0);
	release_chars(env, strData, data);
	if (fclose(fp) != 0) {
		err = 1;
	}
	return err;
}

/* UserAgent: "<パッケージ名> (Android <OSバージョン>; <メーカー> <機種>)" */
JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeGetUserAgent(JNIEnv *env, jclass clazz, jobject context)
{
	jclass cls = (*env)->GetObjectClass(env, context);
	jmethodID mid = (*env)->GetMethodID(env, cls, "getPackageName", "()Ljava/lang/String;");
	jstring jpkg = (jstring) (*env)->CallObjectMethod(env, context, mid);
	jstring jrelease = get_static_string(env, "android/os/Build$VERSION", "RELEASE");
	jstring jmaker = get_static_string(env, "android/os/Build", "MANUFACTURER");
	jstring jmodel = get_static_string(env, "android/os/Build", "MODEL");

	const char *pkg = get_chars(env, jpkg);
	const char *release = get_chars(env, jrelease);
	const char *maker = get_chars(env, jmaker);
	const char *model = get_chars(env, jmodel);
	char buf[512];
	snprintf(buf, sizeof(buf), "%s (Android %s; %s %s)", pkg, release, maker, model);
	release_chars(env, jpkg, pkg);
	release_chars(env, jrelease, release);
	release_chars(env, jmaker, maker);
	release_chars(env, jmodel, model);
	return (*env)->NewStringUTF(env, buf);
}
