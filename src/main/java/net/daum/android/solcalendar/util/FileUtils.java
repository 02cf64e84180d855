/*
 * Collects static file helpers for the calendar app: building and creating storage paths, naming
 * files from URLs and timestamps, mapping file extensions to MIME types and back, formatting and
 * parsing byte sizes, and copying, sizing, deleting and reading files. MIME lookups go through the
 * nested MimeType singleton, whose map is filled once from the app's mimetypes XML resource on
 * first use. The make*Uri methods chain isMediaMounted, getTempPath and makeFileName to build a
 * path for a new capture file. Several helpers reach the application through
 * CalendarApplication.getInstance(), so the application must exist before they run.
 */
package net.daum.android.solcalendar.util;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daum.android.solcalendar.CalendarApplication;
import net.daum.android.solcalendar.R;

import org.apache.commons.lang.ArrayUtils;
import org.xmlpull.v1.XmlPullParser;

public class FileUtils {

    /**
     * Two-way table between extensions and MIME types, read from R.xml.mimetypes; getInstance
     * creates it lazily on the first call.
     */
    static class MimeType {

        private MimeType() {
            try {
                XmlPullParser xpp = CalendarApplication.getInstance().getApplicationContext().getResources().getXml(R.xml.mimetypes);
                int eventType = xpp.getEventType();

                // Each <type> start tag adds attribute 0 as the key and attribute 1 as the value;
                // other tags and events are skipped. Any parse exception is swallowed, which keeps
                // whatever entries were read before it.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (xpp.getName().equals("type")) {
                                mimeTypeMap.put(xpp.getAttributeValue(0), xpp.getAttributeValue(1));
                            }
                            break;
                    }

                    eventType = xpp.next();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Reverse lookup by linear scan: returns the first key whose value equals mimetype, or ""
         * when none matches. If several extensions share a MIME type, HashMap iteration order
         * decides which one is returned.
         */
        public String getExtension(String mimetype) {
            String extension = "";
            if (mimeTypeMap != null) {
                Iterator<String> keys = mimeTypeMap.keySet().iterator();

                while (keys.hasNext()) {

                    String key = keys.next();

                    String value = mimeTypeMap.get(key);
                    if (mimetype.equals(value)) {
                        extension = key;
                        break;
                    }
                }
            }

            return extension;
        }

        public String getMimetype(String fileName) {
            String mimetype = "";
            String extension = getFileExtension(fileName);
            if (mimeTypeMap != null) {
                // Keys are looked up as "." plus the lower-cased extension, so "Photo.JPG" becomes
                // ".jpg". A missing key yields null, not the initial "".
                mimetype = mimeTypeMap.get("."+ extension.toLowerCase(Locale.getDefault()));
            }

            return mimetype;
        }

        /**
         * Initialized at its declaration, which Java runs before the constructor body, so the map
         * already exists when the parser fills it.
         */
        HashMap<String, String> mimeTypeMap = new HashMap<String, String>();

        private static MimeType ins = null;

        public static MimeType getInstance() {
            if (ins == null) {
                ins = new MimeType();
            }

            return ins;
        }
    }

    /**
     * Besides returning the state, shows a short toast when external storage is not mounted.
     */
    public static boolean isMediaMounted() {
        boolean mount = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mount) {
            Toast.makeText(CalendarApplication.getInstance(), R.string.empty_media_mounted,
                    Toast.LENGTH_SHORT).show();
        }

        return mount;
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * SD카드 경로와 하위 폴더명을 받아서 경로를 리턴한다.
     * @param postFix 하위 폴더명
     * @return 경로
     */
    public static String getSDCardPath(String postFix) {
        String temp = null;

        temp = getSDCardPath();
        if (!DStringUtils.isEmpty(postFix)) {
            temp = temp + "/" + postFix;            
        }
        
        // mkdir creates only the last level, so postFix needs an existing parent. Its result is
        // not checked, and the path is returned either way.
        try {
            File of = new File(temp);

            if (!of.isDirectory()) {
                of.mkdir();
            }
        } catch (NullPointerException e) {
            temp = null;
        }

        return temp;
    }

    public static String getTempPath() {
        String temp = null;

        temp = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Builds <external storage>/Android/data/<package>/.temp; mkdirs below also creates any
        // missing parents.
        temp += "/Android/data/" + CalendarApplication.getInstance().getPackageName() + "/.temp";

        try {
            File of = new File(temp);

            if (!of.isDirectory()) {
                of.mkdirs();
            }
        } catch (NullPointerException e) {
            temp = null;
        }

        return temp;
    }

    public static String getDownloadFolder() {
    	String path = "/";
    	// Falls back to "/" when no "sdCard" entry is found. Otherwise it returns
    	// <sdCard>/Download, creating only that last folder.
    	File sd = (File) ExternalStorageUtils.getAllStorageLocations().get("sdCard");
		if (sd == null) {
			return path;
		}
		
    	path = sd.getAbsolutePath() + "/Download";
    	File file = new File(path);
    	if (file.exists() == false) {
			file.mkdir();
		}
		
		return path;
	}

    
    public static String getFileNameFromURL(String url) {
        String fileName = "temp";
        String []names = url.split("/");
        if (names.length > 1) {
            fileName = names[names.length - 1];
            if (fileName.matches(".*[.:/,%?&=].*") == true) {
                fileName = getFileNameFromUrl(fileName);
            }
        }

        return fileName;
    }

    public static String getFileNameFromUrl(String url) {
        // Each listed character becomes "+", then runs of "+" collapse to one: "a?b=%20" →
        // "a+b++20" → "a+b+20".
        return url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
    }
    public static String getFileNameFromPath(String path) {
        String[] names = path.split("/");

        return names[names.length - 1];
    }

    /**
     * Returns the text after the last dot, so "a.tar.gz" gives "gz"; a name without a dot comes
     * back whole.
     */
    public static String getFileExtension(String fileName) {
        String ext = "";

        String[] exts = fileName.split("\\.");
        ext = exts[exts.length - 1];

        return ext;
    }

    /**
     * Adds an extension only when the name has no dot at all. It appends the MimeType key as
     * stored, and lookups use keys of the form ".ext". An unknown content type appends "".
     */
    public static String appendExtension(String fileName, String contentType) {
        String extension = "";
        if (fileName.indexOf(".") < 0) {
            String mimetype = contentType.trim();
            extension = MimeType.getInstance().getExtension(mimetype);
        }

        fileName += extension;

        return fileName;
    }

    public static String getMimetype(String fileName) {
        String mimetype = null;

        // Names whose last dot is the first character, such as ".nomedia", return null. Names with
        // no dot still reach the lookup, with the whole name used as the extension.
        if (fileName != null && fileName.lastIndexOf(".") != 0) {
            mimetype = MimeType.getInstance().getMimetype(fileName);
        }

        return mimetype;
    }

    public static String fromtBase64FileFormattedSize(long fsize) {
        return getFileSize(fromtBase64FileSize(fsize));
    }

    /**
     * Base64 carries 3 bytes in 4 characters, so the decoded size is about three quarters: 1000 →
     * 750.
     */
    public static long fromtBase64FileSize(long fsize) {
        return Math.round(fsize * 0.75);
    }
    public static String toBase64FileFormattedSize(long fsize) {
        return getFileSize(toBase64FileSize(fsize));
    }

    public static long toBase64FileSize(double fsize) {
        // Inverse estimate with factor 1.33: 750 → 997.5 → 998.
        return Math.round(fsize * 1.33);
    }

    private static final String BYTE_TYPE[] = new String[] { "B", "KB", "MB", "GB", "TB", "PB" };

    public static String getFileSize(long fsize) {
        // digitGroups is the power of 1024 at or below fsize. For 1536 the log ratio is about
        // 1.06, giving 1, and "%.0f" prints 1.5 rounded half up as "2KB". For 3,145,728 it gives 2
        // and "3.00MB" in a locale using ".". For fsize 0 the log is negative infinity and the
        // cast gives Integer.MIN_VALUE, so the bare "0" is returned, as it is for 1024^6 and
        // above.
        int digitGroups = (int) Math.floor(Math.log(fsize) / Math.log(1024));

        boolean not = digitGroups < 0 || digitGroups >= BYTE_TYPE.length;

        return not ? String.valueOf(fsize) : String.format(Locale.getDefault(), digitGroups < 2 ? "%.0f%s" : "%.2f%s", fsize / Math.pow(1024, Math.floor(digitGroups)), BYTE_TYPE[digitGroups]);
    }

    public static String getFileUnit(long fsize) {
        // Same grouping, but returns only the unit; anything below 1024, including 0, gives "B".
        int digitGroups = (int) Math.floor(Math.log(fsize) / Math.log(1024));

        boolean not = digitGroups < 1 || digitGroups >= BYTE_TYPE.length;

        return not ? BYTE_TYPE[0] : BYTE_TYPE[digitGroups];
    }

    public static long getBytes(String fileSize) {
        long bytes = 0;
        // Matches a number with an optional unit, such as "1.5 KB" or "200B". The unit's index in
        // BYTE_TYPE is the power of 1024, so "1.5 KB" → 1.5 × 1024 = 1536. With several matches,
        // only the last one counts. A unit not in BYTE_TYPE gives index -1, and its multiplier
        // truncates to 0.
        String pattern = "(\\d+\\.?\\d*) ?(.?B)?";
        Matcher m = Pattern.compile(pattern).matcher(fileSize);

        while (m.find()) {
            long mul = 1;
            if (m.groupCount() > 1 && m.group(2) != null) {
                mul = (long) Math.pow(1024, Math.floor(ArrayUtils.indexOf(BYTE_TYPE, m.group(2), 0)));
            }

            bytes = (long) (Double.parseDouble(m.group(1)) * mul);
        }

        return bytes;
    }

    public static void refreshSDCard(String fileFullPath) {
        DownloadMediaConnectorClient mc = new DownloadMediaConnectorClient(fileFullPath);
        MediaScannerConnection scan = new MediaScannerConnection(CalendarApplication.getInstance(), mc);
        // The client gets the connection before connect() is called, so it already holds it when
        // the connection comes up.
        mc.setScanner(scan);
        scan.connect();
    }

    public static void copy(String frompath, String topath) throws IOException {
        // Overwrites topath. The nested finally blocks close the output first, and they close the
        // input even when opening the output or copying throws.
        InputStream in = new FileInputStream(frompath);
        try {
            OutputStream out = new FileOutputStream(topath);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Finds the first free name by prefixing a counter: if dir/a.txt is taken, it tries
     * dir/(1)a.txt, then dir/(2)a.txt, and so on. Nothing is created, so the name is free only at
     * the moment of the check.
     */
    public static String findDownloadPath(String downloadpath, String filename) {
        String temppath = "";
        int index = 1;
        String path = downloadpath + File.separator + temppath + filename;

        while (true) {
            File file = new File(path);

            if (file.exists()) {
                temppath = "(" + index + ")";
                index++;

                path = downloadpath + File.separator + temppath + filename;
            } else {
                break;
            }
        }

        return path;
    }

    public static String getLastWordFromPath(String fileName) {
        if (fileName == null) return null;

        // With no "/", lastIndexOf is -1, so the whole string is returned.
        return fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
    }

    public static String getDirectoryFromPath(String fileName) {
        if (fileName == null) return null;

        // The path must contain "/", otherwise substring(0, -1) throws
        // StringIndexOutOfBoundsException; "/a" gives "".
        return fileName.substring(0, fileName.lastIndexOf("/"));
    }

    public static long getSize(File file) {
        // 폴더 내부의 파일의 용량 알아오기
        long size = 0;

        // Returns a file's length, or for a folder the lengths of all files below it plus the
        // length() each subfolder reports for itself; the top folder's own length is not added.
        // Null or missing input gives 0, and an unlistable folder contributes nothing.
        if (file == null || false == file.exists()) {
            return 0L;
        } else {
            if (file.isFile()) {
                size += file.length();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null) {
                    return size;
                }
                for (File f : files) {
                    if (f.isFile()) {
                        size += f.length();
                    } else if (f.isDirectory()) {
                        size += f.length();
                        size += getSize(f);
                    }
                }
            }
        }

        return size;
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void deleteRecursive(File file) {
        // Children are deleted first because File.delete removes a folder only when it is empty;
        // for a plain file listFiles is null. delete() results are not checked, so failures are
        // silent.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /******************************************************************************
     * [ 카메라 이미지 저장 경로 생성 ]
     *****************************************************************************/
    public static Uri makeImageUri() {

        Uri imageuri = null;

        // Returns null when storage is not mounted (which also shows a toast) or when no temp path
        // could be built. Otherwise the name is the timestamp plus ".jpg".
        if (isMediaMounted()) {
            String imagepath = getTempPath();
            if (!DStringUtils.isEmpty(imagepath)) {
                String name = makeFileName();
                name = name + ".jpg";
                imageuri = Uri.fromFile(new File(imagepath, name));
            }
        }

        return imageuri;
    }

    /******************************************************************************
     * [ 동영상 저장 경로 생성]
     */
    public static Uri makeVideoUri() {

        Uri videouri = null;

        // Same steps as makeImageUri, with ".mp4".
        if (isMediaMounted()) {
            String videopath = getTempPath();
            if (!DStringUtils.isEmpty(videopath)) {
                String name = makeFileName();
                name = name + ".mp4";
                videouri = Uri.fromFile(new File(videopath, name));
            }
        }

        return videouri;
    }

    /******************************************************************************
     * [ 녹음기 저장 경로 생성]
     */
    public static Uri makeVoiceUri() {

        Uri voiceuri = null;

        // Same steps as makeImageUri, with ".3ga".
        if (isMediaMounted()) {
            String voicepath = getTempPath();
            if (!DStringUtils.isEmpty(voicepath)) {
                String name = makeFileName();
                name = name + ".3ga";
                voiceuri = Uri.fromFile(new File(voicepath, name));
            }
        }

        return voiceuri;
    }
    
    /******************************************************************************
     * [ 파일 이름 생성]
     */
	public static String makeFileName() {
		// Gives a second-resolution, 14-digit timestamp in a fixed UTC+9 offset (9 × 3600 × 1000 =
		// 32,400,000 ms), whatever the device's zone. Two calls in the same second return the same
		// name.
		SimpleDateFormat ff = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleTimeZone timeZone = new SimpleTimeZone(9 * 60 * 60 * 1000, "KST");
		ff.setTimeZone(timeZone);
		return ff.format(Calendar.getInstance().getTime());
	}

    /**
     * Reads with the platform default charset and ends every line, including the last, with "\n".
     * Closing the reader also closes the stream.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Returns null for null, missing, non-file or unreadable input, and the catch also turns any
     * exception while reading into null.
     */
    public static String getStringFromFile(File file) throws Exception {
        if (file == null) {
            return null;
        } else if (false == file.exists()) {
            return null;
        } else if (false == file.isFile()) {
            return null;
        } else if ( false == file.canRead()) {
              return null;
        } else {
            try {
                FileInputStream fin = new FileInputStream(file);
                try {
                    String ret = convertStreamToString(fin);
                    return ret;
                } finally {
                    fin.close();
                }
            } catch (Exception e) {
                return null;
            }
        }
    }
}
