/* Stand-in for the MSA OAID SDK's native library libmsaoaidsec (a device service): empty, so that
   OAIDTool's System.loadLibrary("msaoaidsec") finds a library of that name. */
