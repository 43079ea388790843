/*
 * Stand-in for the native payment engine libPGWebLib, which can't be had and is not rebuilt.
 * Each JNI function only forwards to the static method of the same name in engine.PGWebLibEngine
 * (stubs/engine/PGWebLibEngine.java), which holds the stand-in's logic. Built by the project's
 * pom into target/native/libPGWebLib.so.
 */
#include <jni.h>

static jmethodID engine(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "engine/PGWebLibEngine");
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define FORWARD_VOID(name, sig, ...) \
    jclass c; jmethodID m = engine(env, &c, name, sig); \
    if (m) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__)
#define FORWARD(type, name, sig, ...) \
    jclass c; jmethodID m = engine(env, &c, name, sig); \
    return m ? (*env)->CallStatic##type##Method(env, c, m, ##__VA_ARGS__) : 0

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_Versao_setupApp(JNIEnv *env, jclass k, jstring a0, jint a1) {
    FORWARD_VOID("setupApp", "(Ljava/lang/String;I)V", a0, a1);
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_init(JNIEnv *env, jclass k) {
    FORWARD_VOID("init", "()" "V");
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_configPwCliCapAutoInstall(JNIEnv *env, jclass k, jboolean a0) {
    FORWARD_VOID("configPwCliCapAutoInstall", "(""Z" ")" "V", a0);
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_initAutoInstall(JNIEnv *env, jclass k, jobject a0) {
    FORWARD_VOID("initAutoInstall", "(""Lbr/com/talrezo/pgweblib/implementacao/PGWebNativeAccess$PGWebNativeListener;" ")" "V", a0);
}

JNIEXPORT jint JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_getStatusAutoInstall(JNIEnv *env, jclass k, jobject a0) {
    FORWARD(Int, "getStatusAutoInstall", "(""Lbr/com/talrezo/pgweblib/implementacao/PGWebNativeAccess$PGWebNativeAutoInstallListener;" ")" "I", a0);
}

JNIEXPORT jint JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_executeAutoInstall(JNIEnv *env, jclass k, jobject a0) {
    FORWARD(Int, "executeAutoInstall", "(""Lbr/com/talrezo/pgweblib/implementacao/PGWebNativeAccess$PGWebNativeAutoInstallListener;" ")" "I", a0);
}

JNIEXPORT jint JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_executePreAutoInstall(JNIEnv *env, jclass k, jobject a0) {
    FORWARD(Int, "executePreAutoInstall", "(""Lbr/com/talrezo/pgweblib/implementacao/PGWebNativeAccess$PGWebNativeAutoInstallListener;" ")" "I", a0);
}

JNIEXPORT jint JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_executeMenuMainAutoInstall(JNIEnv *env, jclass k, jobject a0) {
    FORWARD(Int, "executeMenuMainAutoInstall", "(""Lbr/com/talrezo/pgweblib/implementacao/PGWebNativeAccess$PGWebNativeAutoInstallListener;" ")" "I", a0);
}

JNIEXPORT jint JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_telemetry(JNIEnv *env, jclass k) {
    FORWARD(Int, "telemetry", "()" "I");
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_initConfig(JNIEnv *env, jclass k, jobject a0, jobject a1, jobject a2, jobject a3, jobject a4, jboolean a5) {
    FORWARD_VOID("initConfig", "(""Lbr/com/talrezo/pgweblib/implementacao/PGWebNativeAccess$PGWebNativeConfigListener;" "Lbr/com/talrezo/pgweblib/implementacao/persistencia/logs/ExtracaoLogs;" "Lbr/com/talrezo/pgweblib/implementacao/persistencia/certificado/Certificado;" "Lbr/com/talrezo/pgweblib/implementacao/persistencia/telemetria/Telemetria;" "Lbr/com/talrezo/pgweblib/implementacao/connection/TestConnection;" "Z" ")" "V", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_initConfigTesteHardware(JNIEnv *env, jclass k, jobject a0) {
    FORWARD_VOID("initConfigTesteHardware", "(""Lbr/com/talrezo/pgweblib/implementacao/PGWebNativeAccess$PGWebNativeTestHardwareListener;" ")" "V", a0);
}

JNIEXPORT jint JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_newTransaction(JNIEnv *env, jclass k, jbyte a0) {
    FORWARD(Int, "newTransaction", "(""B" ")" "I", a0);
}

JNIEXPORT jint JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_addParam(JNIEnv *env, jclass k, jshort a0, jstring a1) {
    FORWARD(Int, "addParam", "(""S" "Ljava/lang/String;" ")" "I", a0, a1);
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_execTransaction(JNIEnv *env, jclass k, jobject a0) {
    FORWARD_VOID("execTransaction", "(""Lbr/com/talrezo/pgweblib/implementacao/PGWebNativeAccess$PGWebNativeListener;" ")" "V", a0);
}

JNIEXPORT jobject JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_getResult(JNIEnv *env, jclass k, jshort a0) {
    FORWARD(Object, "getResult", "(""S" ")" "Ljava/lang/String;", a0);
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_confirmation(JNIEnv *env, jclass k, jobject a0) {
    FORWARD_VOID("confirmation", "(""Lbr/com/talrezo/pgweblib/entidades/ConfirmationParams;" ")" "V", a0);
}

JNIEXPORT jint JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_removeCard(JNIEnv *env, jclass k, jobject a0) {
    FORWARD(Int, "removeCard", "(""Lbr/com/talrezo/pgweblib/implementacao/PGWebNativeAccess$PGWebNativeListener;" ")" "I", a0);
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_idleProc(JNIEnv *env, jclass k) {
    FORWARD_VOID("idleProc", "()" "V");
}

JNIEXPORT jobject JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_getPaymentInfo(JNIEnv *env, jclass k) {
    FORWARD(Object, "getPaymentInfo", "()" "Lbr/com/talrezo/pgweblib/entidades/PaymentInfo;");
}

JNIEXPORT jobject JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_getOperations(JNIEnv *env, jclass k, jbyte a0) {
    FORWARD(Object, "getOperations", "(""B" ")" "[Lbr/com/talrezo/pgweblib/entidades/Operation;", a0);
}

JNIEXPORT jobject JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_getTransactionOperations(JNIEnv *env, jclass k) {
    FORWARD(Object, "getTransactionOperations", "()" "[Lbr/com/talrezo/pgweblib/entidades/TransactionOperation;");
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_close(JNIEnv *env, jclass k) {
    FORWARD_VOID("close", "()" "V");
}

JNIEXPORT jobject JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_getMerchantInfo(JNIEnv *env, jclass k) {
    FORWARD(Object, "getMerchantInfo", "()" "Lbr/com/talrezo/pgweblib/entidades/MerchantInfo;");
}

JNIEXPORT jobject JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_getUpdateServerInfo(JNIEnv *env, jclass k) {
    FORWARD(Object, "getUpdateServerInfo", "()" "Lbr/com/talrezo/pgweblib/entidades/UpdateServerInfo;");
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_abort(JNIEnv *env, jclass k) {
    FORWARD_VOID("abort", "()" "V");
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_display(JNIEnv *env, jclass k, jstring a0, jobject a1) {
    FORWARD_VOID("display", "(""Ljava/lang/String;" "Lbr/com/talrezo/pgweblib/implementacao/PGWebNativeAccess$PGWebNativeListener;" ")" "V", a0, a1);
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_startTyping(JNIEnv *env, jclass k) {
    FORWARD_VOID("startTyping", "()" "V");
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_finishTyping(JNIEnv *env, jclass k, jstring a0) {
    FORWARD_VOID("finishTyping", "(""Ljava/lang/String;" ")" "V", a0);
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_cancelTyping(JNIEnv *env, jclass k) {
    FORWARD_VOID("cancelTyping", "()" "V");
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_sendT5(JNIEnv *env, jclass k) {
    FORWARD_VOID("sendT5", "()" "V");
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_initPGWebListener(JNIEnv *env, jclass k, jobject a0) {
    FORWARD_VOID("initPGWebListener", "(""Lbr/com/talrezo/pgweblib/implementacao/PGWebNativeAccess$PGWebNativeListener;" ")" "V", a0);
}

JNIEXPORT jint JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_fileWrite(JNIEnv *env, jclass k, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jint a5) {
    FORWARD(Int, "fileWrite", "(""Ljava/lang/String;" "Ljava/lang/String;" "Ljava/lang/String;" "Ljava/lang/String;" "Ljava/lang/String;" "I" ")" "I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jobject JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_getReceiptFileName(JNIEnv *env, jclass k, jbyte a0) {
    FORWARD(Object, "getReceiptFileName", "(""B" ")" "Ljava/lang/String;", a0);
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_executeTestKey(JNIEnv *env, jclass k, jobject a0) {
    FORWARD_VOID("executeTestKey", "(""Lbr/com/talrezo/pgweblib/PGWebLib$TestKeyListener;" ")" "V", a0);
}

JNIEXPORT jint JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_initCardListener(JNIEnv *env, jclass k) {
    FORWARD(Int, "initCardListener", "()" "I");
}

JNIEXPORT void JNICALL Java_br_com_talrezo_pgweblib_implementacao_PGWebNativeAccess_abortPP(JNIEnv *env, jclass k) {
    FORWARD_VOID("abortPP", "()" "V");
}
