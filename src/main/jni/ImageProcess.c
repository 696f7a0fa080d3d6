/*
 * ImageLineModule: DeviceDriver's image functions.
 * Scan lines become a 24-bit BMP (FileOpen, DataSortToFile, FileClose), calibration lines are
 * averaged and cleaned of dust (CalcAve, CrrctDustShdData), and a scanned BMP becomes a cropped
 * JPEG (DeskewCrop, CustomCrop) through leptonica and libjpeg.
 * Each function returns 0 or one of ScanCtlSharDef's ERR_* codes.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <allheaders.h>

#include "ImageLineModule.h"

/* ScanCtlSharDef's error codes */
#define ERR_INVALID_PARAM       0xFFEF
#define ERR_NOT_ENOUGH_MEMORY   0xFFEE
#define ERR_FILE_READ           0xFFEB
#define ERR_FILE_WRITE          0xFFEA
#define ERR_FILE_OPEN           0xFFE9
#define ERR_CORRECT_DUST_SHD    0xFFE8
#define ERR_BMP_FILE_BROKEN     0xFFE7
#define ERR_EDGE_DETECT_JAM     0xFFE6

#define BMP_HEADER_SIZE 54

static void put_le(unsigned char *p, unsigned long v, int n)
{
    int i;
    for (i = 0; i < n; i++)
        p[i] = (unsigned char)(v >> (8 * i));
}

static int get_le16(const unsigned char *p)
{
    return p[0] | (p[1] << 8);
}

/* ---------------------------------------------------------------------------------------------
 * BMP file of one scanned page. One file is open at a time. Rows are appended in page order
 * (top first) and FileClose turns them into a normal bottom-up BMP.
 * ------------------------------------------------------------------------------------------- */
static FILE *g_bmp_fp = NULL;
static unsigned char *g_bmp_row = NULL;
static int g_bmp_width;
static int g_bmp_dpi;
static int g_bmp_rows;
static long g_bmp_row_bytes;

static void bmp_release(void)
{
    if (g_bmp_fp != NULL)
        fclose(g_bmp_fp);
    free(g_bmp_row);
    g_bmp_fp = NULL;
    g_bmp_row = NULL;
}

/* FileOpen(path, pixels per row, most lines, dpi, bytes per pixel (3)) */
JNIEXPORT jint JNICALL Java_com_belnonex_pfu_ScanSnapManager_DeviceDriver_FileOpen(JNIEnv *env, jobject obj,
        jstring path, jint width, jint max_lines, jint dpi, jint bytes_per_pixel)
{
    unsigned char header[BMP_HEADER_SIZE];
    const char *name;

    if (g_bmp_fp != NULL) {
        CELog(0, "FileOpen: previous file still open, closed");
        bmp_release();
    }
    if (path == NULL || width <= 0 || bytes_per_pixel != 3) {
        CELog(0, "FileOpen: invalid parameter width=%d bpp=%d", width, bytes_per_pixel);
        return ERR_INVALID_PARAM;
    }
    g_bmp_row_bytes = ((long)width * 3 + 3) & ~3L;
    g_bmp_row = calloc(2, g_bmp_row_bytes);     /* two rows: FileClose swaps rows through them */
    if (g_bmp_row == NULL) {
        CELog(0, "FileOpen: no memory");
        return ERR_NOT_ENOUGH_MEMORY;
    }
    name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) {
        bmp_release();
        return ERR_NOT_ENOUGH_MEMORY;
    }
    g_bmp_fp = fopen(name, "w+b");
    if (g_bmp_fp == NULL) {
        CELog(0, "FileOpen: cannot open %s", name);
        (*env)->ReleaseStringUTFChars(env, path, name);
        bmp_release();
        return ERR_FILE_OPEN;
    }
    CLog(4, "FileOpen: %s width=%d lines=%d dpi=%d", name, width, max_lines, dpi);
    (*env)->ReleaseStringUTFChars(env, path, name);
    g_bmp_width = width;
    g_bmp_dpi = dpi;
    g_bmp_rows = 0;
    /* The header is written by FileClose, when the height is known. */
    memset(header, 0, sizeof(header));
    if (fwrite(header, 1, sizeof(header), g_bmp_fp) != sizeof(header)) {
        CELog(0, "FileOpen: header write error");
        bmp_release();
        return ERR_FILE_WRITE;
    }
    return 0;
}

/* DataSortToFile(bytes per line, plane stride, valid pixels, lines, direct buffer of lines):
 * each line holds planes blue | red | green of 8-bit samples; each becomes a BGR pixel row. */
JNIEXPORT jint JNICALL Java_com_belnonex_pfu_ScanSnapManager_DeviceDriver_DataSortToFile(JNIEnv *env, jobject obj,
        jint line_bytes, jint stride, jint valid_width, jint lines, jobject buf)
{
    const unsigned char *src = buf == NULL ? NULL : (*env)->GetDirectBufferAddress(env, buf);
    int l, x;

    if (g_bmp_fp == NULL) {
        CELog(0, "DataSortToFile: no file open");
        return ERR_FILE_WRITE;
    }
    if (src == NULL || lines < 0 || valid_width != g_bmp_width || stride < valid_width
            || (jlong)stride * 2 + valid_width > line_bytes
            || (*env)->GetDirectBufferCapacity(env, buf) < (jlong)line_bytes * lines) {
        CELog(0, "DataSortToFile: invalid parameter line=%d stride=%d width=%d lines=%d",
              line_bytes, stride, valid_width, lines);
        return ERR_INVALID_PARAM;
    }
    for (l = 0; l < lines; l++) {
        const unsigned char *line = src + (long)l * line_bytes;
        unsigned char *p = g_bmp_row;
        for (x = 0; x < valid_width; x++) {
            *p++ = line[x];                 /* blue */
            *p++ = line[stride * 2 + x];    /* green */
            *p++ = line[stride + x];        /* red */
        }
        if (fwrite(g_bmp_row, 1, g_bmp_row_bytes, g_bmp_fp) != (size_t)g_bmp_row_bytes) {
            CELog(0, "DataSortToFile: write error at row %d", g_bmp_rows);
            return ERR_FILE_WRITE;
        }
        g_bmp_rows++;
    }
    return 0;
}

static int bmp_row_io(long row, unsigned char *data, int write)
{
    if (fseek(g_bmp_fp, BMP_HEADER_SIZE + row * g_bmp_row_bytes, SEEK_SET) != 0)
        return -1;
    if (write)
        return fwrite(data, 1, g_bmp_row_bytes, g_bmp_fp) == (size_t)g_bmp_row_bytes ? 0 : -1;
    return fread(data, 1, g_bmp_row_bytes, g_bmp_fp) == (size_t)g_bmp_row_bytes ? 0 : -1;
}

/* FileClose(lines): keeps the first lines rows of the page (rows past them are dropped) and
 * writes the header; 0 only closes the file (the caller deletes it). */
JNIEXPORT jint JNICALL Java_com_belnonex_pfu_ScanSnapManager_DeviceDriver_FileClose(JNIEnv *env, jobject obj, jint lines)
{
    unsigned char header[BMP_HEADER_SIZE];
    unsigned char *a, *b;
    long n, i, image_bytes, ppm;
    int ret = 0;

    if (g_bmp_fp == NULL)
        return 0;
    if (lines <= 0) {
        bmp_release();
        return 0;
    }
    a = g_bmp_row;
    b = g_bmp_row + g_bmp_row_bytes;
    n = lines < g_bmp_rows ? lines : g_bmp_rows;
    if (n < lines)
        CELog(0, "FileClose: %d lines asked, %d written", lines, g_bmp_rows);
    /* Bottom-up: the last row of the page comes first in the file. */
    for (i = 0; i < n / 2 && ret == 0; i++) {
        if (bmp_row_io(i, a, 0) || bmp_row_io(n - 1 - i, b, 0))
            ret = ERR_FILE_READ;
        else if (bmp_row_io(i, b, 1) || bmp_row_io(n - 1 - i, a, 1))
            ret = ERR_FILE_WRITE;
    }
    image_bytes = n * g_bmp_row_bytes;
    ppm = (g_bmp_dpi * 10000L + 127) / 254;     /* dots per metre */
    memset(header, 0, sizeof(header));
    header[0] = 'B';
    header[1] = 'M';
    put_le(header + 2, BMP_HEADER_SIZE + image_bytes, 4);
    put_le(header + 10, BMP_HEADER_SIZE, 4);
    put_le(header + 14, 40, 4);
    put_le(header + 18, g_bmp_width, 4);
    put_le(header + 22, n, 4);
    put_le(header + 26, 1, 2);
    put_le(header + 28, 24, 2);
    put_le(header + 34, image_bytes, 4);
    put_le(header + 38, ppm, 4);
    put_le(header + 42, ppm, 4);
    if (ret == 0 && (fflush(g_bmp_fp) != 0 || ftruncate(fileno(g_bmp_fp), BMP_HEADER_SIZE + image_bytes) != 0
            || fseek(g_bmp_fp, 0, SEEK_SET) != 0 || fwrite(header, 1, sizeof(header), g_bmp_fp) != sizeof(header)))
        ret = ERR_FILE_WRITE;
    if (fclose(g_bmp_fp) != 0 && ret == 0)
        ret = ERR_FILE_WRITE;
    g_bmp_fp = NULL;
    bmp_release();
    if (ret != 0)
        CELog(0, "FileClose: error 0x%X", ret);
    else
        CLog(4, "FileClose: %ld lines", n);
    return ret;
}

/* ---------------------------------------------------------------------------------------------
 * Calibration lines: planes blue | red | green of 16-bit little-endian samples, plane stride
 * width * 2 bytes.
 * ------------------------------------------------------------------------------------------- */

/* CalcAve(bytes per line, plane width, line count, first x, last x, src, its length, dst, its
 * length): dst's one line gets, per plane and x, the mean of the lines' samples at x. */
JNIEXPORT jint JNICALL Java_com_belnonex_pfu_ScanSnapManager_DeviceDriver_CalcAve(JNIEnv *env, jobject obj,
        jint line_bytes, jint width, jint line_count, jint start, jint end,
        jobject src_buf, jint src_len, jobject dst_buf, jint dst_len)
{
    const unsigned char *src = src_buf == NULL ? NULL : (*env)->GetDirectBufferAddress(env, src_buf);
    unsigned char *dst = dst_buf == NULL ? NULL : (*env)->GetDirectBufferAddress(env, dst_buf);
    int plane, x, l;

    if (src == NULL || dst == NULL || line_count <= 0 || start < 0 || end < start || end >= width
            || (jlong)width * 4 + (end + 1) * 2L > line_bytes
            || (jlong)line_bytes * line_count > src_len || line_bytes > dst_len
            || (*env)->GetDirectBufferCapacity(env, src_buf) < src_len
            || (*env)->GetDirectBufferCapacity(env, dst_buf) < dst_len) {
        CELog(0, "CalcAve: invalid parameter line=%d width=%d lines=%d x=%d-%d src=%d dst=%d",
              line_bytes, width, line_count, start, end, src_len, dst_len);
        return ERR_INVALID_PARAM;
    }
    for (plane = 0; plane < 3; plane++) {
        for (x = start; x <= end; x++) {
            long off = plane * width * 2L + x * 2L, sum = 0;
            for (l = 0; l < line_count; l++)
                sum += get_le16(src + (long)l * line_bytes + off);
            put_le(dst + off, (sum + line_count / 2) / line_count, 2);
        }
    }
    return 0;
}

static int cmp_int(const void *a, const void *b)
{
    return *(const int *)a - *(const int *)b;
}

/* CrrctDustShdData(first x, last x, white line, its length, black line, its length, out line,
 * its length, plane width, bytes per line, dpi, threshold rate, PRNU marks, their length):
 * out = the white line with dust taken out. A pixel is dust when the PRNU marks it (1 at its
 * index), or when its level (white - black) falls below the threshold rate of its neighbours'
 * level (the median of the unmarked pixels within 16 pixels at 300 dpi). The threshold rate is
 * per mille (1/1000): with 900, a level below 90.0 % of the neighbours' counts as dust; 0 turns
 * the level test off. Each plane apart, a dust pixel's white value is interpolated between the
 * nearest clean pixels on either side. */
JNIEXPORT jint JNICALL Java_com_belnonex_pfu_ScanSnapManager_DeviceDriver_CrrctDustShdData(JNIEnv *env, jobject obj,
        jint start, jint end, jobject white_buf, jint white_len, jobject black_buf, jint black_len,
        jobject out_buf, jint out_len, jint width, jint line_bytes, jint dpi, jint rate,
        jobject prnu_buf, jint prnu_len)
{
    const unsigned char *white = white_buf == NULL ? NULL : (*env)->GetDirectBufferAddress(env, white_buf);
    const unsigned char *black = black_buf == NULL ? NULL : (*env)->GetDirectBufferAddress(env, black_buf);
    unsigned char *out = out_buf == NULL ? NULL : (*env)->GetDirectBufferAddress(env, out_buf);
    const unsigned char *prnu = prnu_buf == NULL ? NULL : (*env)->GetDirectBufferAddress(env, prnu_buf);
    int radius = (dpi > 0 ? 16 * dpi / 300 : 16), count = end - start + 1;
    int *level, *win;
    unsigned char *dust;
    int plane, x, i;

    if (white == NULL || black == NULL || out == NULL || prnu == NULL || start < 0 || end < start
            || end >= width || (jlong)width * 4 + (end + 1) * 2L > line_bytes
            || white_len < line_bytes || black_len < line_bytes || out_len < line_bytes
            || (*env)->GetDirectBufferCapacity(env, white_buf) < white_len
            || (*env)->GetDirectBufferCapacity(env, black_buf) < black_len
            || (*env)->GetDirectBufferCapacity(env, out_buf) < out_len
            || (*env)->GetDirectBufferCapacity(env, prnu_buf) < prnu_len) {
        CELog(0, "CrrctDustShdData: invalid parameter x=%d-%d white=%d black=%d out=%d width=%d line=%d prnu=%d",
              start, end, white_len, black_len, out_len, width, line_bytes, prnu_len);
        return ERR_CORRECT_DUST_SHD;
    }
    if (radius < 1)
        radius = 1;
    level = malloc(sizeof(int) * (count + 2 * radius + 1));
    win = level + count;
    dust = malloc(count);
    if (level == NULL || dust == NULL) {
        free(level);
        free(dust);
        CELog(0, "CrrctDustShdData: no memory");
        return ERR_NOT_ENOUGH_MEMORY;
    }
    memcpy(out, white, white_len < out_len ? white_len : out_len);
    for (plane = 0; plane < 3; plane++) {
        long base = plane * width * 2L;
        for (x = start; x <= end; x++)
            level[x - start] = get_le16(white + base + x * 2) - get_le16(black + base + x * 2);
        for (x = start; x <= end; x++) {
            int n = 0, marked = x < prnu_len && prnu[x] == 1;
            for (i = x - radius; i <= x + radius && !marked && rate > 0; i++) {
                if (i >= start && i <= end && !(i < prnu_len && prnu[i] == 1))
                    win[n++] = level[i - start];
            }
            if (n > 0) {
                qsort(win, n, sizeof(int), cmp_int);
                marked = (long long)level[x - start] * 1000 < (long long)rate * win[n / 2];
            }
            dust[x - start] = (unsigned char)marked;
        }
        for (x = start; x <= end; x++) {
            int left = x - 1, right = x + 1;
            long v;
            if (!dust[x - start])
                continue;
            while (left >= start && dust[left - start])
                left--;
            while (right <= end && dust[right - start])
                right++;
            if (left < start && right > end)
                continue;
            if (left < start)
                v = get_le16(white + base + right * 2);
            else if (right > end)
                v = get_le16(white + base + left * 2);
            else {
                long wl = get_le16(white + base + left * 2), wr = get_le16(white + base + right * 2);
                v = wl + (wr - wl) * (x - left) / (right - left);
            }
            put_le(out + base + x * 2, v, 2);
            CLog(5, "CrrctDustShdData: plane %d x %d -> %ld", plane, x, v);
        }
    }
    free(level);
    free(dust);
    return 0;
}

/* ---------------------------------------------------------------------------------------------
 * Scanned page (BMP) to JPEG. Where there is no paper the scanner's background is black.
 * ------------------------------------------------------------------------------------------- */
#define SCAN_DPI     300
#define PAPER_LEVEL  128    /* luminance from which a pixel counts as paper */
#define JPEG_QUALITY 90
#define DEG_TO_RAD   (3.14159265358979f / 180)

/* Reads a BMP as 32 bpp: ERR_FILE_OPEN when it can't be opened, ERR_BMP_FILE_BROKEN when it
 * isn't a readable BMP. */
static int read_bmp(const char *name, PIX **ppix)
{
    FILE *fp = fopen(name, "rb");
    PIX *pix;

    *ppix = NULL;
    if (fp == NULL) {
        CELog(0, "cannot open %s", name);
        return ERR_FILE_OPEN;
    }
    pix = pixReadStreamBmp(fp);
    fclose(fp);
    if (pix != NULL && pixGetDepth(pix) != 32) {
        PIX *pix32 = pixConvertTo32(pix);
        pixDestroy(&pix);
        pix = pix32;
    }
    if (pix == NULL) {
        CELog(0, "broken BMP %s", name);
        return ERR_BMP_FILE_BROKEN;
    }
    *ppix = pix;
    return 0;
}

/* 1 bpp mask of the paper in a 32 bpp or 8 bpp image. */
static PIX *paper_mask(PIX *pix)
{
    PIX *gray = pixGetDepth(pix) == 32 ? pixConvertRGBToLuminance(pix) : pixClone(pix);
    PIX *mask = gray == NULL ? NULL : pixThresholdToBinary(gray, PAPER_LEVEL);

    pixDestroy(&gray);
    if (mask != NULL)
        pixInvert(mask, mask);
    return mask;
}

/* First and last index whose count is more than half the largest; -1 when the largest is
 * below min. */
static int paper_span(NUMA *counts, int min, int *pfirst, int *plast)
{
    int i, n = numaGetCount(counts), max = 0, v;

    for (i = 0; i < n; i++) {
        numaGetIValue(counts, i, &v);
        if (v > max)
            max = v;
    }
    if (max < min || max == 0)
        return -1;
    *pfirst = -1;
    for (i = 0; i < n; i++) {
        numaGetIValue(counts, i, &v);
        if (v * 2 > max) {
            if (*pfirst < 0)
                *pfirst = i;
            *plast = i;
        }
    }
    return 0;
}

/* The paper's box in a mask: its rows and columns are those more than half as full as the
 * fullest. No paper (no row or column with 1/16 of the image's size) gives ERR_EDGE_DETECT_JAM. */
static int find_paper(PIX *mask, BOX **pbox)
{
    NUMA *rows = pixCountPixelsByRow(mask, NULL), *cols = pixCountPixelsByColumn(mask);
    int top, bottom, left, right, ret = 0;

    *pbox = NULL;
    if (rows == NULL || cols == NULL)
        ret = ERR_NOT_ENOUGH_MEMORY;
    else if (paper_span(rows, pixGetWidth(mask) / 16, &top, &bottom) != 0
            || paper_span(cols, pixGetHeight(mask) / 16, &left, &right) != 0)
        ret = ERR_EDGE_DETECT_JAM;
    else if ((*pbox = boxCreate(left, top, right - left + 1, bottom - top + 1)) == NULL)
        ret = ERR_NOT_ENOUGH_MEMORY;
    numaDestroy(&rows);
    numaDestroy(&cols);
    return ret;
}

/* Writes a 300 dpi JPEG whose comment marker holds the comment followed by YM as an unsigned
 * decimal number (0-255), e.g. "... $YM=17". A file that fails to be written is removed. */
static int write_jpeg(PIX *pix, const char *name, const char *comment, jbyte ym)
{
    char *text = malloc(strlen(comment) + 4);
    FILE *fp;
    int ret = 0;

    if (text == NULL)
        return ERR_NOT_ENOUGH_MEMORY;
    sprintf(text, "%s%u", comment, (unsigned)(unsigned char)ym);
    pixSetText(pix, text);
    free(text);
    pixSetResolution(pix, SCAN_DPI, SCAN_DPI);
    fp = fopen(name, "wb");
    if (fp == NULL) {
        CELog(0, "cannot open %s", name);
        return ERR_FILE_OPEN;
    }
    if (pixWriteStreamJpeg(fp, pix, JPEG_QUALITY, 0) != 0)
        ret = ERR_FILE_WRITE;
    if (fclose(fp) != 0)
        ret = ERR_FILE_WRITE;
    if (ret != 0) {
        CELog(0, "cannot write %s", name);
        unlink(name);
    }
    return ret;
}

/* The three names a crop function is given; 0 when all are there. */
static int get_names(JNIEnv *env, jstring *js, const char **cs)
{
    int i, ret = 0;

    for (i = 0; i < 3; i++) {
        cs[i] = js[i] == NULL ? NULL : (*env)->GetStringUTFChars(env, js[i], NULL);
        if (cs[i] == NULL)
            ret = ERR_INVALID_PARAM;
    }
    return ret;
}

static void release_names(JNIEnv *env, jstring *js, const char **cs)
{
    int i;

    for (i = 0; i < 3; i++) {
        if (cs[i] != NULL)
            (*env)->ReleaseStringUTFChars(env, js[i], cs[i]);
    }
}

/* Finds the paper, measures its skew on the image reduced by the given factor, rotates it
 * straight, crops it to the paper and writes it as a JPEG. */
static int deskew_crop(const char *src, const char *dst, const char *comment, jbyte ym, int reduction)
{
    PIX *pix, *gray = NULL, *small = NULL, *mask = NULL, *rot = NULL, *crop = NULL;
    BOX *box = NULL;
    l_float32 angle = 0, conf = 0;
    int ret = read_bmp(src, &pix);

    if (ret != 0)
        return ret;
    if (reduction < 1)
        reduction = 1;
    if ((gray = pixConvertRGBToLuminance(pix)) == NULL
            || (small = pixScaleAreaMap(gray, 1.0f / reduction, 1.0f / reduction)) == NULL
            || (mask = paper_mask(small)) == NULL) {
        ret = ERR_NOT_ENOUGH_MEMORY;
        goto end;
    }
    if ((ret = find_paper(mask, &box)) != 0)
        goto end;
    boxDestroy(&box);
    /* Leptonica's angle is the one that deskews: sweep +-7 degrees, then search to 0.01. */
    if (pixFindSkewSweepAndSearch(mask, &angle, &conf, 1, 1, 7.0f, 1.0f, 0.01f) != 0 || conf < 3.0f)
        angle = 0;
    CLog(4, "DeskewCrop: angle %.2f (confidence %.1f)", angle, conf);
    pixDestroy(&mask);
    if (angle != 0)
        rot = pixRotate(pix, angle * DEG_TO_RAD, L_ROTATE_AREA_MAP, L_BRING_IN_BLACK,
                        pixGetWidth(pix), pixGetHeight(pix));
    else
        rot = pixClone(pix);
    if (rot == NULL || (mask = paper_mask(rot)) == NULL) {
        ret = ERR_NOT_ENOUGH_MEMORY;
        goto end;
    }
    if ((ret = find_paper(mask, &box)) != 0)
        goto end;
    if ((crop = pixClipRectangle(rot, box, NULL)) == NULL) {
        ret = ERR_NOT_ENOUGH_MEMORY;
        goto end;
    }
    ret = write_jpeg(crop, dst, comment, ym);
end:
    pixDestroy(&pix);
    pixDestroy(&gray);
    pixDestroy(&small);
    pixDestroy(&mask);
    pixDestroy(&rot);
    pixDestroy(&crop);
    boxDestroy(&box);
    return ret;
}

/* DeskewCrop(src BMP, dst JPEG, comment, thermistor, YM, 0, reduction 2 or 4) */
JNIEXPORT jint JNICALL Java_com_belnonex_pfu_ScanSnapManager_DeviceDriver_DeskewCrop(JNIEnv *env, jobject obj,
        jstring src, jstring dst, jstring comment, jbyte thermistor, jbyte ym, jint unused, jint reduction)
{
    jstring js[3] = { src, dst, comment };
    const char *cs[3];
    int ret = get_names(env, js, cs);

    if (ret == 0) {
        CLog(4, "DeskewCrop: %s -> %s thermistor=%d YM=%d reduction=%d", cs[0], cs[1], thermistor, ym, reduction);
        ret = deskew_crop(cs[0], cs[1], cs[2], ym, reduction);
    }
    if (ret != 0)
        CELog(0, "DeskewCrop: error 0x%X", ret);
    release_names(env, js, cs);
    return ret;
}

/* A page_w x page_h (0.1 mm) page from the paper's top-left corner, white where the scan ends. */
static int custom_crop(const char *src, const char *dst, const char *comment, jbyte ym, int page_w, int page_h)
{
    PIX *pix, *mask = NULL, *page = NULL;
    BOX *box = NULL;
    int ret = read_bmp(src, &pix), x, y;
    int w = (page_w * SCAN_DPI + 127) / 254, h = (page_h * SCAN_DPI + 127) / 254;

    if (ret != 0)
        return ret;
    if (w <= 0 || h <= 0) {
        ret = ERR_INVALID_PARAM;
        goto end;
    }
    if ((mask = paper_mask(pix)) == NULL || (page = pixCreate(w, h, 32)) == NULL) {
        ret = ERR_NOT_ENOUGH_MEMORY;
        goto end;
    }
    if ((ret = find_paper(mask, &box)) != 0)
        goto end;
    boxGetGeometry(box, &x, &y, NULL, NULL);
    pixSetAllArbitrary(page, 0xffffff00);
    pixRasterop(page, 0, 0, w, h, PIX_SRC, pix, x, y);
    ret = write_jpeg(page, dst, comment, ym);
end:
    pixDestroy(&pix);
    pixDestroy(&mask);
    pixDestroy(&page);
    boxDestroy(&box);
    return ret;
}

/* CustomCrop(src BMP, dst JPEG, comment, EEPROM bytes 2, 3, 9, 10 (YM), 12, 53, 56, thermistor,
 * page width, page length in 0.1 mm) */
JNIEXPORT jint JNICALL Java_com_belnonex_pfu_ScanSnapManager_DeviceDriver_CustomCrop(JNIEnv *env, jobject obj,
        jstring src, jstring dst, jstring comment, jbyte e2, jbyte e3, jbyte e9, jbyte ym, jbyte e12,
        jbyte e53, jbyte e56, jbyte thermistor, jint page_w, jint page_h)
{
    jstring js[3] = { src, dst, comment };
    const char *cs[3];
    int ret = get_names(env, js, cs);

    if (ret == 0) {
        CLog(4, "CustomCrop: %s -> %s %dx%d YM=%d eeprom=%d,%d,%d,%d,%d,%d thermistor=%d",
             cs[0], cs[1], page_w, page_h, ym, e2, e3, e9, e12, e53, e56, thermistor);
        ret = custom_crop(cs[0], cs[1], cs[2], ym, page_w, page_h);
    }
    if (ret != 0)
        CELog(0, "CustomCrop: error 0x%X", ret);
    release_names(env, js, cs);
    return ret;
}
