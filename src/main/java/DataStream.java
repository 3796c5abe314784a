/*
 * Keeps a named RMS record store as one record, record 1, handled as a whole. To read, open copies
 * that record's bytes into an in-memory input stream and closes the store at once, so the readers
 * work on that copy. To write, beginWrite starts a byte buffer, the writers append big-endian
 * values to it, and close either adds the buffer as the first record or replaces record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One RMS record store, read or written as a whole: open() then the readers, or beginWrite()
 * then the writers; close() stores what was written.
 */
final class DataStream {
	String name;
	DataInputStream in;
	ByteArrayOutputStream bytes;
	DataOutputStream out;

	DataStream(String name) {
		this.name = name;
	}

	/** The stored size, 0 when nothing is stored. */
	final int open() throws Exception {
		RecordStore store = RecordStore.openRecordStore(this.name, true);
		try {
			// An empty store returns 0 without setting the input, so callers should read only
			// after a size above 0.
			if(store.getNumRecords() == 0) {
				return 0;
			}
			byte[] data = store.getRecord(1);
			this.in = new DataInputStream(new ByteArrayInputStream(data));
			return data.length;
		} finally {
			store.closeRecordStore();
		}
	}

	final byte readByte() throws Exception {
		return this.in.readByte();
	}

	final int readInt() throws Exception {
		return this.in.readInt();
	}

	final String readString() throws Exception {
		return this.in.readUTF();
	}

	final void beginWrite() {
		this.bytes = new ByteArrayOutputStream();
		this.out = new DataOutputStream(this.bytes);
	}

	final void write(byte value) throws Exception {
		this.out.writeByte(value);
	}

	final void write(int value) throws Exception {
		writeInt(value);
	}

	final void writeInt(int value) throws Exception {
		this.out.writeInt(value);
	}

	final void writeString(String value) throws Exception {
		this.out.writeUTF(value);
	}

	final void close() throws Exception {
		this.in = null;
		// After a read with no beginWrite, close only drops the input and writes nothing.
		if(this.out == null) {
			return;
		}
		byte[] data = this.bytes.toByteArray();
		this.out = null;
		RecordStore store = RecordStore.openRecordStore(this.name, true);
		try {
			if(store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}
}
