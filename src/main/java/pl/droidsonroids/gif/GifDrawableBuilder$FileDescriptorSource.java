package pl.droidsonroids.gif;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import java.io.FileDescriptor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Builds a GifDrawable from a file descriptor, or from the region of one described by an
 * AssetFileDescriptor.
 */
class GifDrawableBuilder$FileDescriptorSource implements GifDrawableBuilder$Source {

    private final FileDescriptor mFd;
    private final long length;
    private final long startOffset;

    private GifDrawableBuilder$FileDescriptorSource(final AssetFileDescriptor afd) {
      // Only the descriptor, offset and length are kept; the AssetFileDescriptor itself is not
      // stored.
      mFd = afd.getFileDescriptor();
      length = afd.getLength();
      startOffset = afd.getStartOffset();
    }

    private GifDrawableBuilder$FileDescriptorSource(final Resources res, final int id) {
      this(res.openRawResourceFd(id));
    }

    private GifDrawableBuilder$FileDescriptorSource(final FileDescriptor fileDescriptor) {
      mFd = fileDescriptor;
      // A bare descriptor has no known length, which is marked by -1, and it is read from offset
      // 0.
      length = -1;
      startOffset = 0;
    }

    @Override
    public GifDrawable build(final GifDrawable oldDrawable, final ScheduledThreadPoolExecutor executor) {
      // startOffset lets a raw resource stored inside a larger shared file be read from its own
      // position.
      return new GifDrawable(GifInfoHandle.openFd(mFd, startOffset, false), length, oldDrawable, executor);
    }

}
