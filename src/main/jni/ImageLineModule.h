/*
 * Shared by the parts of ImageLineModule.
 */
#ifndef IMAGE_LINE_MODULE_H
#define IMAGE_LINE_MODULE_H

/* The library's log (SSMA_C_Log.log): CLog for progress, CELog for errors. */
void CLog(int level, const char *fmt, ...);
void CELog(int level, const char *fmt, ...);

#endif
