/*
 * JNIDMXFile: the native side of com.pelvera.controller.DMXFile.
 *
 * File layout. Every number is big-endian; a string is a 4-byte length and that many bytes
 * (modified UTF-8, as JNI hands it over), with no terminator.
 *   header: "DMXF", version (4), title (string), constantFrameRate (1), loopShow (1),
 *           date (8, signed ms since the epoch), comment (string), frameRate (8, IEEE 754 double),
 *           numberChannels (4), totalFrames (4), effectSignature (string)
 *   blocks: a frame block is 1 (1), startCode (4), timeCode (4) and numberChannels bytes of
 *           channel values; the end_list block, 2 (1), closes the list.
 *
 * DMXFile's fileHandle holds a pointer to the open file's state, or -1 while no file is open.
 * The DevException codes are listed in the README.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAJOR_REVISION 1
#define MINOR_REVISION 0
#define BUILD_REVISION 0

#define BLOCK_FRAME 1
#define BLOCK_END_LIST 2

enum { ERR_NOT_OPEN = 1, ERR_OPEN, ERR_VERSION, ERR_NOT_DMX, ERR_DATA_LENGTH, ERR_WRITE, ERR_READ };

typedef struct {
	FILE *file;
	int created;
	jint numberChannels;
	long dataStart;
} DMXState;

static void fail(JNIEnv *env, int code) {
	jclass cls = (*env)->FindClass(env, "com/pelvera/controller/DevException");
	if (cls != NULL) {
		jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
		(*env)->Throw(env, (jthrowable) (*env)->NewObject(env, cls, init, code));
	}
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static void setHandle(JNIEnv *env, jobject self, DMXState *state, jint version) {
	(*env)->SetLongField(env, self, field(env, self, "fileHandle", "J"), state ? (jlong) (intptr_t) state : -1);
	(*env)->SetIntField(env, self, field(env, self, "versionNumber", "I"), version);
}

/* Keeps the open file's state in DMXFile's fileHandle. */
static void keepFile(JNIEnv *env, jobject self, FILE *f, int created, jint numberChannels, jint version) {
	DMXState *state = malloc(sizeof *state);
	if (state == NULL) {
		fclose(f);
		fail(env, ERR_OPEN);
		return;
	}
	state->file = f;
	state->created = created;
	state->numberChannels = numberChannels;
	state->dataStart = ftell(f);
	setHandle(env, self, state, version);
}

static DMXState *getHandle(JNIEnv *env, jobject self) {
	jlong handle = (*env)->GetLongField(env, self, field(env, self, "fileHandle", "J"));
	if (handle == -1) {
		fail(env, ERR_NOT_OPEN);
		return NULL;
	}
	return (DMXState *) (intptr_t) handle;
}

static int put(FILE *f, uint64_t value, int bytes) {
	while (bytes--) {
		if (putc((int) (value >> (8 * bytes)) & 0xff, f) == EOF) {
			return 0;
		}
	}
	return 1;
}

static int get(FILE *f, uint64_t *value, int bytes) {
	int c;
	*value = 0;
	while (bytes--) {
		if ((c = getc(f)) == EOF) {
			return 0;
		}
		*value = *value << 8 | (uint64_t) c;
	}
	return 1;
}

static int putString(JNIEnv *env, FILE *f, jstring s) {
	const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
	size_t length = strlen(chars);
	int ok = put(f, length, 4) && fwrite(chars, 1, length, f) == length;
	if (s) {
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
	return ok;
}

/* Returns NULL when the string is cut short. */
static jstring getString(JNIEnv *env, FILE *f) {
	uint64_t length;
	char *chars;
	jstring s = NULL;
	if (!get(f, &length, 4) || (chars = malloc(length + 1)) == NULL) {
		return NULL;
	}
	if (fread(chars, 1, length, f) == length) {
		chars[length] = '\0';
		s = (*env)->NewStringUTF(env, chars);
	}
	free(chars);
	return s;
}

JNIEXPORT jint JNICALL Java_com_pelvera_controller_DMXFile_getLibraryMajorRevision(JNIEnv *env, jobject self) {
	return MAJOR_REVISION;
}

JNIEXPORT jint JNICALL Java_com_pelvera_controller_DMXFile_getLibraryMinorRevision(JNIEnv *env, jobject self) {
	return MINOR_REVISION;
}

JNIEXPORT jint JNICALL Java_com_pelvera_controller_DMXFile_getLibraryBuildRevision(JNIEnv *env, jobject self) {
	return BUILD_REVISION;
}

JNIEXPORT void JNICALL Java_com_pelvera_controller_DMXFile_createDMXFile(JNIEnv *env, jobject self,
		jstring szFileFull, jstring szShortTitle, jobject dmxHeader, jint dwVersion, jboolean bDefaultPlaySettings) {
	const char *path;
	FILE *f;
	uint64_t frameRate;
	jdouble rate = (*env)->GetDoubleField(env, dmxHeader, field(env, dmxHeader, "frameRate", "D"));
	jint channels = (*env)->GetIntField(env, dmxHeader, field(env, dmxHeader, "numberChannels", "I"));
	if (dwVersion != 1 && dwVersion != 2) {
		fail(env, ERR_VERSION);
		return;
	}
	path = (*env)->GetStringUTFChars(env, szFileFull, NULL);
	f = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, szFileFull, path);
	if (f == NULL) {
		fail(env, ERR_OPEN);
		return;
	}
	memcpy(&frameRate, &rate, sizeof rate);
	if (!(fwrite("DMXF", 1, 4, f) == 4 && put(f, (uint64_t) dwVersion, 4)
			&& putString(env, f, szShortTitle)
			&& put(f, (*env)->GetBooleanField(env, dmxHeader, field(env, dmxHeader, "constantFrameRate", "Z")), 1)
			&& put(f, !bDefaultPlaySettings && (*env)->GetBooleanField(env, dmxHeader, field(env, dmxHeader, "loopShow", "Z")), 1)
			&& put(f, (uint64_t) (*env)->GetLongField(env, dmxHeader, field(env, dmxHeader, "date", "J")), 8)
			&& putString(env, f, (*env)->GetObjectField(env, dmxHeader, field(env, dmxHeader, "commentField", "Ljava/lang/String;")))
			&& put(f, frameRate, 8) && put(f, (uint32_t) channels, 4)
			&& put(f, (uint32_t) (*env)->GetIntField(env, dmxHeader, field(env, dmxHeader, "totalFrames", "I")), 4)
			&& putString(env, f, (*env)->GetObjectField(env, dmxHeader, field(env, dmxHeader, "effectSignature", "Ljava/lang/String;"))))) {
		fclose(f);
		fail(env, ERR_WRITE);
		return;
	}
	keepFile(env, self, f, 1, channels, dwVersion);
}

JNIEXPORT void JNICALL Java_com_pelvera_controller_DMXFile_writeDMXFrame(JNIEnv *env, jobject self, jobject dmxFrame) {
	DMXState *state = getHandle(env, self);
	jintArray data;
	jint *values;
	jint i;
	int ok;
	if (state == NULL) {
		return;
	}
	data = (*env)->GetObjectField(env, dmxFrame, field(env, dmxFrame, "dmxData", "[I"));
	if (data == NULL || (*env)->GetArrayLength(env, data) != state->numberChannels) {
		fail(env, ERR_DATA_LENGTH);
		return;
	}
	ok = put(state->file, BLOCK_FRAME, 1)
			&& put(state->file, (uint32_t) (*env)->GetIntField(env, dmxFrame, field(env, dmxFrame, "startCode", "I")), 4)
			&& put(state->file, (uint32_t) (*env)->GetIntField(env, dmxFrame, field(env, dmxFrame, "timeCode", "I")), 4);
	values = (*env)->GetIntArrayElements(env, data, NULL);
	for (i = 0; ok && i < state->numberChannels; i++) {
		ok = put(state->file, values[i] & 0xff, 1);
	}
	(*env)->ReleaseIntArrayElements(env, data, values, JNI_ABORT);
	if (!ok) {
		fail(env, ERR_WRITE);
	}
}

JNIEXPORT void JNICALL Java_com_pelvera_controller_DMXFile_closeDMXFile(JNIEnv *env, jobject self) {
	DMXState *state = getHandle(env, self);
	int ok;
	if (state == NULL) {
		return;
	}
	ok = !state->created || put(state->file, BLOCK_END_LIST, 1);
	ok = fclose(state->file) == 0 && ok;
	free(state);
	setHandle(env, self, NULL, -1);
	if (!ok) {
		fail(env, ERR_WRITE);
	}
}

JNIEXPORT jstring JNICALL Java_com_pelvera_controller_DMXFile_openDMXFile(JNIEnv *env, jobject self,
		jstring szFileFull, jobject dmxHeader) {
	const char *path = (*env)->GetStringUTFChars(env, szFileFull, NULL);
	FILE *f = fopen(path, "rb");
	char magic[4];
	uint64_t version, constantFrameRate, loopShow, date, frameRate, channels, totalFrames;
	jstring title, comment, signature;
	jdouble rate;
	(*env)->ReleaseStringUTFChars(env, szFileFull, path);
	if (f == NULL) {
		fail(env, ERR_OPEN);
		return NULL;
	}
	if (fread(magic, 1, 4, f) != 4 || memcmp(magic, "DMXF", 4) != 0 || !get(f, &version, 4)) {
		fclose(f);
		fail(env, ERR_NOT_DMX);
		return NULL;
	}
	if (version != 1 && version != 2) {
		fclose(f);
		fail(env, ERR_VERSION);
		return NULL;
	}
	if ((title = getString(env, f)) == NULL || !get(f, &constantFrameRate, 1) || !get(f, &loopShow, 1)
			|| !get(f, &date, 8) || (comment = getString(env, f)) == NULL || !get(f, &frameRate, 8)
			|| !get(f, &channels, 4) || !get(f, &totalFrames, 4) || (signature = getString(env, f)) == NULL) {
		fclose(f);
		fail(env, ERR_NOT_DMX);
		return NULL;
	}
	memcpy(&rate, &frameRate, sizeof rate);
	(*env)->SetBooleanField(env, dmxHeader, field(env, dmxHeader, "constantFrameRate", "Z"), constantFrameRate != 0);
	(*env)->SetBooleanField(env, dmxHeader, field(env, dmxHeader, "loopShow", "Z"), loopShow != 0);
	(*env)->SetLongField(env, dmxHeader, field(env, dmxHeader, "date", "J"), (jlong) date);
	(*env)->SetObjectField(env, dmxHeader, field(env, dmxHeader, "commentField", "Ljava/lang/String;"), comment);
	(*env)->SetDoubleField(env, dmxHeader, field(env, dmxHeader, "frameRate", "D"), rate);
	(*env)->SetIntField(env, dmxHeader, field(env, dmxHeader, "numberChannels", "I"), (jint) channels);
	(*env)->SetIntField(env, dmxHeader, field(env, dmxHeader, "totalFrames", "I"), (jint) totalFrames);
	(*env)->SetObjectField(env, dmxHeader, field(env, dmxHeader, "effectSignature", "Ljava/lang/String;"), signature);
	keepFile(env, self, f, 0, (jint) channels, (jint) version);
	return title;
}

JNIEXPORT jint JNICALL Java_com_pelvera_controller_DMXFile_readDMXFrame(JNIEnv *env, jobject self, jobject dmxFrame) {
	DMXState *state = getHandle(env, self);
	uint64_t type, startCode, timeCode, value;
	jintArray data;
	jint *values;
	jint length, i;
	int ok = 1;
	if (state == NULL) {
		return -1;
	}
	if (!get(state->file, &type, 1)) {
		return 1;
	}
	if (type == BLOCK_END_LIST) {
		return 2;
	}
	if (type != BLOCK_FRAME || !get(state->file, &startCode, 4) || !get(state->file, &timeCode, 4)) {
		fail(env, ERR_READ);
		return -1;
	}
	data = (*env)->GetObjectField(env, dmxFrame, field(env, dmxFrame, "dmxData", "[I"));
	length = data ? (*env)->GetArrayLength(env, data) : 0;
	values = data ? (*env)->GetIntArrayElements(env, data, NULL) : NULL;
	for (i = 0; ok && i < state->numberChannels; i++) {
		ok = get(state->file, &value, 1);
		if (ok && i < length) {
			values[i] = (jint) value;
		}
	}
	if (values != NULL) {
		(*env)->ReleaseIntArrayElements(env, data, values, 0);
	}
	if (!ok) {
		fail(env, ERR_READ);
		return -1;
	}
	(*env)->SetIntField(env, dmxFrame, field(env, dmxFrame, "startCode", "I"), (jint) startCode);
	(*env)->SetIntField(env, dmxFrame, field(env, dmxFrame, "timeCode", "I"), (jint) timeCode);
	return 0;
}

JNIEXPORT void JNICALL Java_com_pelvera_controller_DMXFile_rewindDMXFile(JNIEnv *env, jobject self) {
	DMXState *state = getHandle(env, self);
	if (state != NULL && fseek(state->file, state->dataStart, SEEK_SET) != 0) {
		fail(env, ERR_READ);
	}
}
