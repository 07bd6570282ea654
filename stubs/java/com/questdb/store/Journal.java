/*
 * Stands in for the QuestDB journal API (questdb-core 3.0.5), which can't run on Java 17.
 * A journal keeps the rows of one class in its own folder: "columns" names the stored fields,
 * "data" holds each row's field values one after another, and "index" the end offset in "data"
 * of each committed row. Rows are read back by row number through a new instance of the class
 * (its no-argument constructor). Fields may be int, long, boolean or String.
 */
package com.questdb.store;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.questdb.ex.JournalDoesNotExistException;
import com.questdb.std.ex.JournalException;
import com.questdb.store.query.api.Query;

public class Journal<T> {

	protected final Class<T> type;
	protected final File data;
	protected final File index;
	protected final Field[] fields;
	/** Committed rows when read, plus appended ones for a writer. */
	protected long rows;
	private final FileChannel dataIn;
	private final FileChannel indexIn;
	private boolean open = true;

	/**
	 * Opens the journal in the folder; with create a missing journal is made empty, otherwise it is
	 * a JournalDoesNotExistException.
	 */
	public Journal(Class<T> type, File folder, boolean create) throws JournalException {
		this.type = type;
		data = new File(folder, "data");
		index = new File(folder, "index");
		fields = columns(type);

		StringBuilder layout = new StringBuilder();
		for (Field f : fields) {
			layout.append(f.getName()).append(' ').append(f.getType().getName()).append('\n');
		}
		File columns = new File(folder, "columns");

		try {
			if (!columns.exists()) {
				if (!create) {
					throw new JournalDoesNotExistException(folder);
				}
				// The columns file is written last, so a folder without it holds no journal.
				folder.mkdirs();
				data.createNewFile();
				index.createNewFile();
				Files.write(columns.toPath(), layout.toString().getBytes(StandardCharsets.UTF_8));
			} else if (!layout.toString().equals(new String(Files.readAllBytes(columns.toPath()), StandardCharsets.UTF_8))) {
				throw new JournalException(folder + " holds other columns than " + type.getName());
			}

			rows = index.length() / Long.BYTES;
			dataIn = FileChannel.open(data.toPath(), StandardOpenOption.READ);
			indexIn = FileChannel.open(index.toPath(), StandardOpenOption.READ);
		} catch (IOException e) {
			throw new JournalException("Cannot open the journal " + folder, e);
		}
	}

	/** The stored fields of the class, in name order so the layout does not hang on the JVM. */
	private static Field[] columns(Class<?> type) throws JournalException {
		List<Field> list = new ArrayList<>();

		for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) {
					continue;
				}
				Class<?> t = f.getType();
				// A field of any other type, such as double, makes a JournalException in this
				// stub, unlike QuestDB, which also stores double and other column types.
				if (t != int.class && t != long.class && t != boolean.class && t != String.class) {
					throw new JournalException("No column type for " + type.getName() + "." + f.getName());
				}
				f.setAccessible(true);
				list.add(f);
			}
		}
		list.sort(Comparator.comparing((Field f) -> f.getDeclaringClass().getName()).thenComparing(Field::getName));
		return list.toArray(new Field[0]);
	}

	public long size() {
		return rows;
	}

	/** The row id of the last row, -1 for an empty journal. */
	public long getMaxRowID() {
		return rows - 1;
	}

	/**
	 * Reads the committed row with the given number, counted from 0.
	 */
	public T read(long row) throws JournalException {
		if (row < 0 || row >= rows) {
			throw new JournalException("No row " + row + " in " + data.getParent());
		}

		try {
			ByteBuffer ends = ByteBuffer.allocate(2 * Long.BYTES);
			long start = 0;
			long end;

			if (row == 0) {
				ends.limit(Long.BYTES);
				readFully(indexIn, ends, 0);
				end = ends.getLong(0);
			} else {
				readFully(indexIn, ends, (row - 1) * Long.BYTES);
				start = ends.getLong(0);
				end = ends.getLong(Long.BYTES);
			}

			ByteBuffer in = ByteBuffer.allocate((int) (end - start));
			readFully(dataIn, in, start);
			in.flip();

			T obj = type.getDeclaredConstructor().newInstance();
			for (Field f : fields) {
				Class<?> t = f.getType();
				if (t == int.class) {
					f.setInt(obj, in.getInt());
				} else if (t == long.class) {
					f.setLong(obj, in.getLong());
				} else if (t == boolean.class) {
					f.setBoolean(obj, in.get() != 0);
				} else {
					int length = in.getInt();
					String s = null;
					if (length >= 0) {
						s = new String(in.array(), in.position(), length, StandardCharsets.UTF_8);
						in.position(in.position() + length);
					}
					f.set(obj, s);
				}
			}
			return obj;
		} catch (IOException | ReflectiveOperationException e) {
			throw new JournalException("Cannot read row " + row + " of " + data.getParent(), e);
		}
	}

	private static void readFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
		while (buffer.hasRemaining()) {
			if (channel.read(buffer, position + buffer.position()) < 0) {
				throw new IOException("Journal file ends early");
			}
		}
	}

	public Query<T> query() {
		return new Query<>(this);
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
		try {
			dataIn.close();
			indexIn.close();
		} catch (IOException e) {
			// Nothing is left to release
		}
	}
}
