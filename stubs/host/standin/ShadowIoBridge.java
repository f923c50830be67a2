/*
 * Stand-in for the device's answer to opening a missing file: a Robolectric shadow of
 * libcore.io.IoBridge whose open, for a path that does not exist and flags without O_CREAT, fails
 * as a device does (ENOENT, as a FileNotFoundException) and makes no file. Other opens go on to
 * Robolectric's own.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

@Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
public class ShadowIoBridge {

    @Implementation
    protected static FileDescriptor open(String path, int flags) throws FileNotFoundException {
        if ((flags & OsConstants.O_CREAT) == 0 && !new File(path).exists()) {
            FileNotFoundException notFound = new FileNotFoundException(path + ": open failed: ENOENT (No such file or directory)");
            notFound.initCause(new ErrnoException("open", OsConstants.ENOENT));
            throw notFound;
        }
        return reflector(IoBridgeReflector.class).open(path, flags);
    }

    @ForType(className = "libcore.io.IoBridge")
    interface IoBridgeReflector {

        @Static
        @Direct
        FileDescriptor open(String path, int flags) throws FileNotFoundException;
    }
}
