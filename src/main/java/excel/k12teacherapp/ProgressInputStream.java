package excel.k12teacherapp;

import android.os.Handler;
import android.os.Message;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the upload stream through and posts the bytes read so far (what 0, arg1) to the Handler.
 */
public class ProgressInputStream extends FilterInputStream {

	private final Handler handler;
	private int bytesRead;

	public ProgressInputStream(InputStream in, Handler handler) {
		super(in);
		this.handler = handler;
	}

	@Override
	public int read() throws IOException {
		int value = super.read();
		if (value != -1) {
			report(1);
		}
		return value;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count = super.read(buffer, offset, length);
		if (count > 0) {
			report(count);
		}
		return count;
	}

	private void report(int count) {
		bytesRead += count;
		if (handler != null) {
			Message.obtain(handler, 0, bytesRead, 0).sendToTarget();
		}
	}
}
