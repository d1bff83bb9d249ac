/* Stand-in for the xlog native library (libmarsxlog): loaded by MeemoUtil before file logging is set
 * up; the logging itself is done in Java by TLog, so the library declares nothing. */
int marsxlog_stand_in;
