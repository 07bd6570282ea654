/*
 * Stands in for the QuestDB journal API (questdb-core 3.0.5), which can't run on Java 17.
 * Appends rows to a journal (see Journal for the files). Appended rows go to the end of "data"
 * at once, but only commit adds them to "index", which is what readers count; rows left
 * uncommitted are cut off when the journal is next opened for writing.
 */
package com.questdb.store;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.questdb.std.ex.JournalException;

public class JournalWriter<T> extends Journal<T> {

	private final OutputStream dataOut;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final DataOutputStream row = new DataOutputStream(buffer);
	/** End offset of the last appended row. */
	private long end = 0;
	/** End offsets of the rows appended since the last commit. */
	private long[] pending = new long[1024];
	private int pendingCount = 0;

	public JournalWriter(Class<T> type, File folder) throws JournalException {
		super(type, folder, true);

		try {
			if (rows > 0) {
				try (RandomAccessFile in = new RandomAccessFile(index, "r")) {
					in.seek((rows - 1) * Long.BYTES);
					end = in.readLong();
				}
			}
			try (RandomAccessFile out = new RandomAccessFile(data, "rw")) {
				out.setLength(end);
			}
			dataOut = new BufferedOutputStream(new FileOutputStream(data, true), 1 << 16);
		} catch (IOException e) {
			throw new JournalException("Cannot open the journal " + folder + " for writing", e);
		}
	}

	public void append(T obj) throws JournalException {
		try {
			buffer.reset();
			for (Field f : fields) {
				Class<?> t = f.getType();
				if (t == int.class) {
					row.writeInt(f.getInt(obj));
				} else if (t == long.class) {
					row.writeLong(f.getLong(obj));
				} else if (t == boolean.class) {
					row.writeBoolean(f.getBoolean(obj));
				} else {
					String s = (String) f.get(obj);
					if (s == null) {
						row.writeInt(-1);
					} else {
						byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
						row.writeInt(bytes.length);
						row.write(bytes);
					}
				}
			}
			buffer.writeTo(dataOut);
		} catch (IOException | IllegalAccessException e) {
			throw new JournalException("Cannot append to " + data.getParent(), e);
		}

		end += buffer.size();
		if (pendingCount == pending.length) {
			pending = Arrays.copyOf(pending, pendingCount * 2);
		}
		pending[pendingCount++] = end;
		rows++;
	}

	public void append(T[] objs) throws JournalException {
		for (T obj : objs) {
			append(obj);
		}
	}

	/**
	 * Makes the rows appended so far readable, also by readers opened from now on.
	 */
	public void commit() throws JournalException {
		try {
			dataOut.flush();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(index, true)))) {
				for (int i = 0; i < pendingCount; i++) {
					out.writeLong(pending[i]);
				}
			}
			pendingCount = 0;
		} catch (IOException e) {
			throw new JournalException("Cannot commit " + data.getParent(), e);
		}
	}

	@Override
	public void close() {
		if (isOpen()) {
			try {
				dataOut.close();
			} catch (IOException e) {
				// The uncommitted rows are dropped anyway
			}
		}
		super.close();
	}
}
