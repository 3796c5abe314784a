/*
 * Converts ints to and from 16.16 fixed point, where 1.0 is 65536, and reads big-endian values
 * from a byte stream.
 */
import java.io.ByteArrayInputStream;

/**
 * 16.16 fixed point and big-endian readers.
 */
final class MathUtil {
	static int toFixed(int value) {
		return value << 16;
	}

	static int toInt(int fixed) {
		return fixed >> 16;
	}

	static int mul(int a, int b) {
		// The product is formed in a long before shifting back: 2.0 times 1.5 is 131072 * 98304 >>
		// 16 = 196608, which is 3.0.
		return (int) (((long) a * b) >> 16);
	}

	/** The sine of an angle in degrees, in 16.16. */
	static int sin(int degrees) {
		return (int) (Math.sin(Math.toRadians(degrees % 360)) * 65536);
	}

	static int readByte(ByteArrayInputStream in) {
		return (byte) in.read();
	}

	static int readUnsignedByte(ByteArrayInputStream in) {
		return in.read() & 0xFF;
	}

	static int readShort(ByteArrayInputStream in) {
		return (short) readUnsignedShort(in);
	}

	static int readUnsignedShort(ByteArrayInputStream in) {
		// Java evaluates the left operand first, so the first byte read becomes the high byte.
		return (readUnsignedByte(in) << 8) | readUnsignedByte(in);
	}

	static int readInt(ByteArrayInputStream in) {
		return (readUnsignedShort(in) << 16) | readUnsignedShort(in);
	}
}
