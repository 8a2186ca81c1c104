/*
 * Host part: Android reads an APK's signing block through a memory-mapped file, which the JVM
 * that runs Robolectric refuses (IllegalAccessError on DirectByteBuffer). This shadow feeds the
 * same byte range to the digester from a FileChannel read instead.
 */
package com.brametra.app.host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ApkDataSourceShadow {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                                        long offset, int size) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        // The stream is not closed: closing it would close the descriptor that Android owns.
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer range = ByteBuffer.allocate(size);
        while (range.hasRemaining() && channel.read(range, position + range.position()) >= 0) { }
        range.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, range));
    }
}
