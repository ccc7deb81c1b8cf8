/*
 * docunet-ndk: native full-text search for the manual viewer (JNI side of
 * com.obrilin.android.jni.JniController). Runs FTS3/FTS4 queries against a
 * manual's fts.sqlite with SQLite, and uses ICU for locale-aware lower-casing
 * and case folding. Java strings are read and built as UTF-16 (ICU UChar), so
 * characters outside the BMP survive; modified UTF-8 is never used for text.
 *
 * Query format shared by transformQuery (producer) and highlight (consumer):
 *   words   "Oil  Filter"   ->  "oil*" "filter*"   every word as a prefix, ANDed
 *   phrase  "\"Oil Filter\"" -> "oil filter"        one exact FTS phrase
 * Terms are always double-quoted, with '"' and '*' removed from user input,
 * so FTS operators (AND OR NOT NEAR - : ( )) in user input are plain text.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unicode/putil.h>
#include <unicode/uchar.h>
#include <unicode/ustring.h>

#define FN(name) Java_com_obrilin_android_jni_JniController_##name

/* Growable UTF-16 buffer. */
typedef struct { UChar *s; int len, cap; } Buf;

static int put(Buf *b, const UChar *s, int n) {
    if (b->len + n + 1 > b->cap) {
        int cap = (b->len + n + 1) * 2;
        UChar *p = realloc(b->s, cap * sizeof(UChar));
        if (!p) return 0;
        b->s = p; b->cap = cap;
    }
    memcpy(b->s + b->len, s, n * sizeof(UChar));
    b->len += n;
    return 1;
}

static int puta(Buf *b, const char *a) { /* append ASCII */
    UChar tmp[64]; int n = 0;
    while (a[n] && n < 64) { tmp[n] = (UChar) a[n]; n++; }
    return put(b, tmp, n);
}

/* Characters that make up a word: letters, digits and combining marks. */
static int is_word(UChar32 c) {
    return u_isalnum(c) || (U_GET_GC_MASK(c) & U_GC_M_MASK);
}

/* Copies a Java string to a NUL-terminated UTF-16 buffer (NULL if j is null). */
static UChar *jdup(JNIEnv *env, jstring j, int *len) {
    if (!j) return NULL;
    int n = (*env)->GetStringLength(env, j);
    UChar *s = malloc((n + 1) * sizeof(UChar));
    if (!s) return NULL;
    (*env)->GetStringRegion(env, j, 0, n, (jchar *) s);
    s[n] = 0;
    if (len) *len = n;
    return s;
}

/* Locale ids are ASCII ("de_DE", "tr"); anything else falls back to root. */
static void jlocale(JNIEnv *env, jstring j, char *out, int cap) {
    out[0] = 0;
    if (!j) return;
    int n = (*env)->GetStringLength(env, j);
    if ((*env)->GetStringUTFLength(env, j) >= cap) return;
    (*env)->GetStringUTFRegion(env, j, 0, n, out);
    out[(*env)->GetStringUTFLength(env, j)] = 0;
}

static int turkic(const char *loc) {
    return (!strncmp(loc, "tr", 2) || !strncmp(loc, "az", 2)) && (!loc[2] || loc[2] == '_' || loc[2] == '-');
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jobject self, jstring dataPath) {
    /* Java passes the path of the copied icudt53l.dat; ICU wants the folder.
     * Debian's ICU has its data linked into libicudata, so a placeholder file
     * there is harmless: ICU never needs to read it. */
    int n; UChar *p = jdup(env, dataPath, &n);
    if (!p) return;
    char dir[4096]; int32_t len = 0; UErrorCode err = U_ZERO_ERROR;
    u_strToUTF8(dir, sizeof dir, &len, p, n, &err);
    free(p);
    if (U_FAILURE(err) || len >= (int32_t) sizeof dir) return;
    char *slash = strrchr(dir, '/');
    if (len > 4 && !strcmp(dir + len - 4, ".dat") && slash) *slash = 0;
    u_setDataDirectory(dir);
}

/* Lower-cases the query for the locale and builds the FTS MATCH expression
 * described at the top of this file. Returns "" when no word is left. */
JNIEXPORT jstring JNICALL FN(transformQuery)(JNIEnv *env, jobject self, jstring jq, jstring jloc) {
    char loc[64]; int n = 0;
    jlocale(env, jloc, loc, sizeof loc);
    UChar *q = jdup(env, jq, &n);
    Buf out = {0};
    if (q) {
        UErrorCode err = U_ZERO_ERROR;
        int cap = n * 3 + 1;
        UChar *low = malloc(cap * sizeof(UChar));
        int m = low ? u_strToLower(low, cap, q, n, loc, &err) : 0;
        if (low && U_SUCCESS(err)) {
            int a = 0, b = m;
            while (a < b && u_isUWhiteSpace(low[a])) a++;
            while (b > a && u_isUWhiteSpace(low[b - 1])) b--;
            int phrase = b - a >= 2 && low[a] == '"' && low[b - 1] == '"';
            int words = 0;
            for (int i = a; i < b; i++) /* quotes, '*' and controls separate words */
                if (low[i] == '"' || low[i] == '*' || u_iscntrl(low[i])) low[i] = ' ';
            for (int i = a; i < b;) {
                while (i < b && u_isUWhiteSpace(low[i])) i++;
                int s = i, has = 0;
                while (i < b && !u_isUWhiteSpace(low[i])) {
                    UChar32 c; int k = i;
                    U16_NEXT(low, k, b, c);
                    has |= is_word(c);
                    i = k;
                }
                if (!has) continue;
                if (phrase) {
                    puta(&out, words ? " " : "\"");
                    put(&out, low + s, i - s);
                } else {
                    puta(&out, words ? " \"" : "\"");
                    put(&out, low + s, i - s);
                    puta(&out, "*\"");
                }
                words++;
            }
            if (phrase && words) puta(&out, "\"");
        }
        free(low);
        free(q);
    }
    jstring r = (*env)->NewString(env, out.s ? (jchar *) out.s : (jchar *) u"", out.len);
    free(out.s);
    return r;
}

static jstring col16(JNIEnv *env, sqlite3_stmt *st, int i) {
    if ((*env)->ExceptionCheck(env) || sqlite3_column_type(st, i) == SQLITE_NULL) return NULL;
    const void *s = sqlite3_column_text16(st, i);
    int bytes = sqlite3_column_bytes16(st, i);
    return s ? (*env)->NewString(env, s, bytes / 2) : NULL;
}

/* Runs sql (one '?' = the transformed query) on the read-only database and
 * returns an ArrayList<Result> of (column 0, 1, 2) as (title, tocId, pageSeq),
 * at most limit rows (all rows when limit < 0). Any SQLite error or an empty
 * query gives an empty list; NULL only with a pending Java exception. */
JNIEXPORT jobject JNICALL FN(doSearch)(JNIEnv *env, jobject self, jstring jdb, jstring jsql,
                                       jstring jq, jint limit) {
    jclass listC = (*env)->FindClass(env, "java/util/ArrayList");
    jclass resC = (*env)->FindClass(env, "com/obrilin/android/db/Result");
    if (!listC || !resC) return NULL;
    jmethodID listNew = (*env)->GetMethodID(env, listC, "<init>", "()V");
    jmethodID listAdd = (*env)->GetMethodID(env, listC, "add", "(Ljava/lang/Object;)Z");
    jmethodID resNew = (*env)->GetMethodID(env, resC, "<init>",
                                           "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (!listNew || !listAdd || !resNew) return NULL;
    jobject list = (*env)->NewObject(env, listC, listNew);
    if (!list) return NULL;

    int dn = 0, sn = 0, qn = 0;
    UChar *db16 = jdup(env, jdb, &dn), *sql = jdup(env, jsql, &sn), *q = jdup(env, jq, &qn);
    char path[4096]; int32_t plen = 0; UErrorCode err = U_ZERO_ERROR;
    sqlite3 *db = NULL; sqlite3_stmt *st = NULL;
    if (!db16 || !sql || !q || qn == 0) goto done;
    u_strToUTF8(path, sizeof path, &plen, db16, dn, &err);
    if (U_FAILURE(err) || plen >= (int32_t) sizeof path) goto done;
    if (sqlite3_open_v2(path, &db, SQLITE_OPEN_READONLY, NULL) != SQLITE_OK
        || sqlite3_prepare16_v2(db, sql, sn * 2, &st, NULL) != SQLITE_OK
        || sqlite3_bind_text16(st, 1, q, qn * 2, SQLITE_TRANSIENT) != SQLITE_OK) {
        fprintf(stderr, "docunet-ndk: %s: %s\n", path, db ? sqlite3_errmsg(db) : "open failed");
        goto done;
    }
    for (int rows = 0; limit < 0 || rows < limit; rows++) {
        int rc = sqlite3_step(st);
        if (rc != SQLITE_ROW) {
            if (rc != SQLITE_DONE) fprintf(stderr, "docunet-ndk: %s: %s\n", path, sqlite3_errmsg(db));
            break;
        }
        jstring t = col16(env, st, 0), id = col16(env, st, 1), pg = col16(env, st, 2);
        jobject r = (*env)->ExceptionCheck(env) ? NULL : (*env)->NewObject(env, resC, resNew, t, id, pg);
        if (r) (*env)->CallBooleanMethod(env, list, listAdd, r);
        /* free local refs per row: Android's local reference table is small */
        (*env)->DeleteLocalRef(env, t); (*env)->DeleteLocalRef(env, id);
        (*env)->DeleteLocalRef(env, pg); (*env)->DeleteLocalRef(env, r);
        if ((*env)->ExceptionCheck(env)) { (*env)->DeleteLocalRef(env, list); list = NULL; break; }
    }
done:
    sqlite3_finalize(st);
    sqlite3_close(db);
    free(db16); free(sql); free(q);
    return list;
}

/* ---- highlight ---- */

/* Latin-1 entity names for code points 160..255, in order. */
static const char *LATIN1 =
    "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr "
    "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest "
    "Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml "
    "ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig "
    "agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml "
    "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml ";

/* Decodes the entity at h[i] == '&'; sets *end past it. Unknown -> ' '. */
static UChar32 entity(const UChar *h, int i, int n, int *end) {
    char name[12]; int k = 0, j = i + 1;
    while (j < n && k < 11 && h[j] != ';' && (u_isalnum(h[j]) || h[j] == '#')) name[k++] = (char) h[j++];
    name[k] = 0;
    if (j >= n || h[j] != ';' || k == 0) { *end = i + 1; return '&'; }
    *end = j + 1;
    if (name[0] == '#') {
        long v = (name[1] == 'x' || name[1] == 'X') ? strtol(name + 2, NULL, 16) : strtol(name + 1, NULL, 10);
        return v > 0 && v <= 0x10FFFF ? (UChar32) v : ' ';
    }
    if (!strcmp(name, "amp")) return '&';
    if (!strcmp(name, "lt")) return '<';
    if (!strcmp(name, "gt")) return '>';
    if (!strcmp(name, "quot")) return '"';
    if (!strcmp(name, "apos")) return '\'';
    int cp = 160;
    for (const char *p = LATIN1, *e; *p; p = e + 1, cp++) {
        e = strchr(p, ' ');
        if ((int)(e - p) == k && !strncmp(p, name, k)) return cp == 160 ? ' ' : cp;
    }
    return ' ';
}

/* Case-insensitive "does h[i..] start with the ASCII tag name t". */
static int tagis(const UChar *h, int i, int n, const char *t) {
    int k = 0;
    for (; t[k]; k++) if (i + k >= n || u_tolower(h[i + k]) != t[k]) return 0;
    return i + k >= n || !u_isalnum(h[i + k]);
}

/* Finds the first occurrence of ASCII s (case-insensitive) at or after i. */
static int findi(const UChar *h, int i, int n, const char *s) {
    int m = (int) strlen(s);
    for (; i + m <= n; i++) {
        int k = 0;
        while (k < m && u_tolower(h[i + k]) == s[k]) k++;
        if (k == m) return i;
    }
    return n;
}

/* Query term: folded code points of one word; a group is a phrase of terms. */
typedef struct { UChar32 *c; int n; } Term;
typedef struct { Term *t; int n, prefix; } Group;

/* Splits one group's text into word terms, folded like the page text. */
static void add_group(Group **gs, int *ng, const UChar *s, int n, int prefix, uint32_t fold) {
    Group g = { calloc(n + 1, sizeof(Term)), 0, prefix };
    for (int i = 0; i < n;) {
        UChar32 c; int k = i; U16_NEXT(s, k, n, c);
        if (!is_word(c)) { i = k; continue; }
        Term *t = &g.t[g.n++];
        t->c = malloc((n - i + 1) * sizeof(UChar32)); t->n = 0;
        while (i < n) {
            k = i; U16_NEXT(s, k, n, c);
            if (!is_word(c)) break;
            t->c[t->n++] = u_foldCase(c, fold); i = k;
        }
    }
    if (!g.n) { free(g.t); return; }
    *gs = realloc(*gs, (*ng + 1) * sizeof(Group));
    (*gs)[(*ng)++] = g;
}

/* Parses a transformed query: quoted groups ("a b*") and bare words (a, b*);
 * FTS keywords AND/OR/NOT outside quotes are skipped. */
static int parse_query(const UChar *q, int n, uint32_t fold, Group **gs) {
    int ng = 0;
    *gs = NULL;
    for (int i = 0; i < n;) {
        if (u_isUWhiteSpace(q[i])) { i++; continue; }
        int s, e;
        if (q[i] == '"') { s = ++i; while (i < n && q[i] != '"') i++; e = i++; }
        else {
            s = i; while (i < n && !u_isUWhiteSpace(q[i]) && q[i] != '"') i++; e = i;
            if ((e - s == 2 && q[s] == 'O' && q[s + 1] == 'R') ||
                (e - s == 3 && ((q[s] == 'A' && q[s + 1] == 'N' && q[s + 2] == 'D') ||
                                (q[s] == 'N' && q[s + 1] == 'O' && q[s + 2] == 'T')))) continue;
        }
        int prefix = e > s && q[e - 1] == '*';
        add_group(gs, &ng, q + s, e - s - prefix, prefix, fold);
    }
    return ng;
}

/* Tries group g at text word start p; returns the end (exclusive) or -1.
 * A prefix match extends to the end of the whole word. */
static int match(const Group *g, const UChar32 *tx, int n, int p) {
    for (int k = 0; k < g->n; k++) {
        const Term *t = &g->t[k];
        if (k) { /* skip separators between words */
            if (p < n && is_word(tx[p])) return -1;
            while (p < n && !is_word(tx[p])) p++;
        }
        if (p + t->n > n || memcmp(tx + p, t->c, t->n * sizeof(UChar32))) return -1;
        p += t->n;
        if (p < n && is_word(tx[p])) {
            if (!(g->prefix && k == g->n - 1)) return -1;
            while (p < n && is_word(tx[p])) p++;
        }
    }
    return p;
}

/* Wraps each match of the query's terms in the page's visible text in
 *   <span id="search_highlight_N" class="search_highlight">...</span>
 * with N = 0, 1, ... in document order (SearchEvent counts "search_highlight_"
 * and scrollToAndHighlightSearchLocation(N) jumps to one). Tags, comments and
 * the contents of script/style/title/textarea are never touched; entities are
 * decoded for matching. A match that crosses tags is split into several spans,
 * only the first of which carries the id, so every match is counted once.
 * Matching folds case per code point (Turkic i for tr/az locales).
 * tocId and domain are ignored: the whole page is highlighted, because the
 * count and the numbering cover the whole file, and loadSearchResult scrolls
 * to tocId on its own; domain is always "". A null html gives "". */
JNIEXPORT jstring JNICALL FN(highlight)(JNIEnv *env, jobject self, jstring jhtml, jstring jq,
                                        jstring jloc, jstring tocId, jstring domain) {
    char loc[64]; int n = 0, qn = 0;
    jlocale(env, jloc, loc, sizeof loc);
    uint32_t fold = turkic(loc) ? U_FOLD_CASE_EXCLUDE_SPECIAL_I : U_FOLD_CASE_DEFAULT;
    UChar *h = jdup(env, jhtml, &n), *q = jdup(env, jq, &qn);
    if (!h) { free(q); return (*env)->NewString(env, (jchar *) u"", 0); }
    Group *gs = NULL;
    int ng = q ? parse_query(q, qn, fold, &gs) : 0;
    /* visible text as folded code points, with each one's [from, to) in h */
    UChar32 *tx = malloc((n + 1) * sizeof(UChar32));
    int *from = malloc((n + 1) * sizeof(int)), *to = malloc((n + 1) * sizeof(int)), tn = 0;
    Buf out = {0};
    if (!tx || !from || !to) goto done;
    for (int i = 0; ng && i < n;) {
        if (h[i] == '<') {
            if (i + 3 < n && h[i + 1] == '!' && h[i + 2] == '-' && h[i + 3] == '-') { i = findi(h, i + 4, n, "-->") + 3; continue; }
            const char *raw = NULL;
            if (tagis(h, i + 1, n, "script")) raw = "</script";
            else if (tagis(h, i + 1, n, "style")) raw = "</style";
            else if (tagis(h, i + 1, n, "title")) raw = "</title";
            else if (tagis(h, i + 1, n, "textarea")) raw = "</textarea";
            UChar quote = 0; /* skip the tag, honouring quoted attribute values */
            for (i++; i < n && (quote || h[i] != '>'); i++)
                if (quote ? h[i] == quote : ((h[i] == '"' || h[i] == '\'') && h[i - 1] == '=')) quote = quote ? 0 : h[i];
            i++;
            if (raw) i = findi(h, i, n, raw);
            tx[tn++] = ' '; from[tn - 1] = to[tn - 1] = i < n ? i : n; /* tags separate words */
            continue;
        }
        UChar32 c; int k = i;
        if (h[i] == '&') c = entity(h, i, n, &k);
        else U16_NEXT(h, k, n, c);
        tx[tn] = u_foldCase(c, fold); from[tn] = i; to[tn] = k; tn++;
        i = k;
    }
    /* copy h to out, opening/closing spans around each match */
    int done_to = 0, id = 0;
    for (int p = 0; p < tn; p++) {
        if (!is_word(tx[p]) || (p && is_word(tx[p - 1]))) continue;
        int e = -1;
        for (int g = 0; g < ng && e < 0; g++) e = match(&gs[g], tx, tn, p);
        if (e < 0) continue;
        for (int s = p, first = 1; s < e;) { /* one span per run contiguous in h */
            int r = s + 1;
            while (r < e && to[r - 1] == from[r]) r++;
            put(&out, h + done_to, from[s] - done_to);
            char open[80];
            if (first) snprintf(open, sizeof open, "<span id=\"search_highlight_%d\" class=\"search_highlight\">", id++);
            else strcpy(open, "<span class=\"search_highlight\">");
            puta(&out, open);
            put(&out, h + from[s], to[r - 1] - from[s]);
            puta(&out, "</span>");
            done_to = to[r - 1]; first = 0;
            s = r;
            while (s < e && !is_word(tx[s])) s++; /* next run starts at a word */
        }
        p = e - 1;
    }
    put(&out, h + done_to, n - done_to);
done:;
    jstring r = (*env)->NewString(env, out.s ? (jchar *) out.s : (jchar *) h, out.s ? out.len : n);
    for (int g = 0; g < ng; g++) {
        for (int k = 0; k < gs[g].n; k++) free(gs[g].t[k].c);
        free(gs[g].t);
    }
    free(gs); free(tx); free(from); free(to); free(out.s); free(h); free(q);
    return r;
}
