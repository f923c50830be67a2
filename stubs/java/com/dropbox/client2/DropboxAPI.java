// Stand-in for the Dropbox Core SDK v1 (not the real library), backed by a local folder.
// The Dropbox root is the folder named by the system property "dropbox.stub.folder", or
// <java.io.tmpdir>/dropbox when it is unset (on Android, java.io.tmpdir is the app's cache dir).
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    private static final String FOLDER_PROPERTY = "dropbox.stub.folder";

    public enum ThumbSize {
        BESTFIT_960x640(960, 640);

        final int width, height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum ThumbFormat {
        JPEG(Bitmap.CompressFormat.JPEG);

        final Bitmap.CompressFormat compressFormat;

        ThumbFormat(Bitmap.CompressFormat compressFormat) {
            this.compressFormat = compressFormat;
        }
    }

    /** Metadata of a file or folder. Paths start with "/" and folders carry no trailing "/". */
    public static class Entry {
        public long bytes;
        public String hash;
        public String icon;
        public boolean isDir;
        /** Last change, as "EEE, dd MMM yyyy HH:mm:ss Z" in English. */
        public String modified;
        public String clientMtime;
        public String path;
        public String root;
        /** The size for people, e.g. "2.5 KB". */
        public String size;
        public boolean thumbExists;
        public String rev;
        public boolean isDeleted;
        public List<Entry> contents;

        /** The text after the last "/" of the path ("" for a path ending in "/"). */
        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The path up to and including its last "/". */
        public String parentPath() {
            return path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    private static final List<String> THUMB_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * The entry at path; with list, a folder's entry holds its children in contents, and a folder
     * with more than fileLimit children is refused (406). hash and rev are not used.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        path = normalize(path);
        File file = existing(path);
        Entry entry = entry(file, path);
        if (list && file.isDirectory()) {
            File[] children = sortedChildren(file);
            if (children.length > fileLimit) {
                throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE, "Too many entries in " + path);
            }
            entry.contents = new ArrayList<Entry>();
            for (File child : children) {
                entry.contents.add(entry(child, childPath(path, child)));
            }
        }
        return entry;
    }

    /** Files and folders anywhere under path whose names contain query, ignoring case. */
    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
        path = normalize(path);
        File folder = existing(path);
        List<Entry> found = new ArrayList<Entry>();
        collect(folder, path, query.toLowerCase(Locale.ROOT), fileLimit, found);
        return found;
    }

    /** Writes the file's bytes into out (which stays open), reporting progress. rev is not used. */
    public void getFile(String path, String rev, OutputStream out, ProgressListener listener) throws DropboxException {
        path = normalize(path);
        File file = existing(path);
        if (file.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, path + " is a folder");
        }
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out, file.length(), listener);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    /** Writes a JPEG of the picture at path scaled down to fit the size; 415 if it is no picture. */
    public void getThumbnail(String path, OutputStream out, ThumbSize size, ThumbFormat format, ProgressListener listener) throws DropboxException {
        path = normalize(path);
        Bitmap bitmap = BitmapFactory.decodeFile(existing(path).getPath());
        if (bitmap == null) {
            throw new DropboxServerException(DropboxServerException._415_UNSUPPORTED_MEDIA, "No thumbnail for " + path);
        }
        float scale = Math.min(1f, Math.min((float) size.width / bitmap.getWidth(), (float) size.height / bitmap.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        thumb.compress(format.compressFormat, 90, jpeg);
        try {
            copy(new ByteArrayInputStream(jpeg.toByteArray()), out, jpeg.size(), listener);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    /**
     * Stores the stream's bytes at path. An existing file is replaced only when parentRev is its
     * current rev; otherwise the upload goes to "name (n).ext". Missing folders are made.
     */
    public Entry putFile(String path, InputStream in, long length, String parentRev, ProgressListener listener) throws DropboxException {
        path = normalize(path);
        File file = local(path);
        if (file.exists() && !rev(file).equals(parentRev)) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            for (int n = 1; file.exists(); n++) {
                file = new File(file.getParentFile(), base + " (" + n + ")" + ext);
            }
            path = path.substring(0, path.lastIndexOf('/') + 1) + file.getName();
        }
        return write(path, file, in, length, listener);
    }

    /** Stores the stream's bytes at path, replacing any file there. Missing folders are made. */
    public Entry putFileOverwrite(String path, InputStream in, long length, ProgressListener listener) throws DropboxException {
        path = normalize(path);
        return write(path, local(path), in, length, listener);
    }

    private Entry write(String path, File file, InputStream in, long length, ProgressListener listener) throws DropboxException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out, length, listener);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        return entry(file, path);
    }

    private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        long lastReport = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            long now = System.currentTimeMillis();
            if (listener != null && (done >= total || now - lastReport >= listener.progressInterval())) {
                listener.onProgress(done, total);
                lastReport = now;
            }
        }
        out.flush();
    }

    private void collect(File folder, String path, String query, int fileLimit, List<Entry> found) {
        for (File child : sortedChildren(folder)) {
            if (found.size() >= fileLimit) {
                return;
            }
            String childPath = childPath(path, child);
            if (child.getName().toLowerCase(Locale.ROOT).contains(query)) {
                found.add(entry(child, childPath));
            }
            if (child.isDirectory()) {
                collect(child, childPath, query, fileLimit, found);
            }
        }
    }

    private Entry entry(File file, String path) {
        Entry entry = new Entry();
        entry.path = path;
        entry.isDir = file.isDirectory();
        entry.root = "dropbox";
        entry.modified = formatDate(file.lastModified());
        entry.rev = rev(file);
        entry.icon = entry.isDir ? "folder" : "page_white";
        if (!entry.isDir) {
            entry.bytes = file.length();
            entry.size = humanSize(entry.bytes);
            entry.clientMtime = entry.modified;
            String name = file.getName();
            entry.thumbExists = THUMB_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        } else {
            entry.size = humanSize(0);
        }
        return entry;
    }

    /** A changed file (new last-modified time) gets a new rev. */
    private static String rev(File file) {
        return Long.toHexString(file.lastModified());
    }

    private static String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String humanSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    private static File[] sortedChildren(File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            children = new File[0];
        }
        Arrays.sort(children);
        return children;
    }

    /** "/" for the root, else a leading "/" and no trailing "/". */
    private static String normalize(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static String childPath(String folderPath, File child) {
        return (folderPath.equals("/") ? "" : folderPath) + "/" + child.getName();
    }

    private File local(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException();
        }
        String setting = System.getProperty(FOLDER_PROPERTY);
        File root = setting != null ? new File(setting) : new File(System.getProperty("java.io.tmpdir"), "dropbox");
        root.mkdirs();
        return path.equals("/") ? root : new File(root, path.substring(1));
    }

    private File existing(String path) throws DropboxException {
        File file = local(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "No file or folder at " + path);
        }
        return file;
    }
}
