/* Stand-in for MSDK's native core library (vendor): loaded by the share plugin; the Java stand-in
 * under stubs/java/com/tencent/gcloud/msdk does the work, so nothing is exported here. */
int msdk_core_stub_loaded = 1;
