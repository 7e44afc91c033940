/*
 * Installs, once, a class-file transformer that rewrites the config invocation handler class as it
 * loads, so that its static callDefaultMethod helper calls invokeDefault here. patch parses the
 * class file with ClassReader. It collects the constant pool's UTF-8 strings, then walks the
 * fields and methods to find the helper's Code attribute. It copies the input while appending six
 * constants and a replacement Code attribute. Any parse failure is logged and leaves the class
 * unchanged.
 */
package solritec.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.concurrent.atomic.AtomicBoolean;

/** Patches RuneLite's config invocation handler for Java 17 when it is loaded. */
public final class BattleScapeJava
{
	static final String HANDLER = "net/runelite/client/config/ConfigInvocationHandler";
	private static final String DESC = "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;";
	/**
	 * Makes repeated install calls register only one transformer; compareAndSet lets just the
	 * first caller through.
	 */
	private static final AtomicBoolean INSTALLED = new AtomicBoolean();

	static void install(Instrumentation instrumentation)
	{
		if (!INSTALLED.compareAndSet(false, true))
		{
			return;
		}

		instrumentation.addTransformer(new ClassFileTransformer()
		{
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
					ProtectionDomain protectionDomain, byte[] classfileBuffer)
			{
				// The transformer sees every loaded class; returning null keeps the original
				// bytes.
				if (!HANDLER.equals(className))
				{
					return null;
				}

				try
				{
					byte[] patched = patch(classfileBuffer);
					BattleScapeAgent.log("Applied Java 17 configuration compatibility fix.");
					return patched;
				}
				catch (Exception e)
				{
					BattleScapeAgent.log("Java compatibility fix failed: " + e);
					return null;
				}
			}
		});
	}

	public static Object invokeDefault(Object receiver, Method method, Object[] args) throws Throwable
	{
		// Only default methods have an interface body to run through special dispatch.
		if (!method.isDefault())
		{
			throw new IllegalArgumentException("Expected an interface default method.");
		}

		Class<?> declaringClass = method.getDeclaringClass();
		// privateLookupIn grants private access to the declaring interface, so unreflectSpecial
		// with that interface as caller runs its default body rather than dispatching to the
		// receiver's implementation. Null args become an empty argument list.
		return MethodHandles.privateLookupIn(declaringClass, MethodHandles.lookup())
			.unreflectSpecial(method, declaringClass)
			.bindTo(receiver)
			.invokeWithArguments(args == null ? new Object[0] : args);
	}

	static byte[] patch(byte[] input) throws IOException
	{
		ClassReader r = new ClassReader(input);
		if (r.readInt() != 0xCAFEBABE)
		{
			throw new IOException("Invalid class header");
		}

		r.skip(4); // Minor and major version.
		int constantCount = r.readUnsignedShort();
		// Indexed by constant-pool number; slot 0 and non-UTF-8 entries stay null.
		String[] utf8 = new String[constantCount];
		for (int i = 1; i < constantCount; i++)
		{
			int tag = r.readUnsignedByte();
			switch (tag)
			{
				case 1:
				{
					int length = r.readUnsignedShort();
					r.ensureAvailable(length);

					// readUTF expects a two-byte big-endian length prefix, so the raw entry is
					// rewrapped with its length to decode it as modified UTF-8.
					byte[] wrapper = new byte[length + 2];
					wrapper[0] = (byte) (length >>> 8);
					wrapper[1] = (byte) length;
					System.arraycopy(input, r.pos, wrapper, 2, length);
					DataInputStream endian = new DataInputStream(new ByteArrayInputStream(wrapper));

					utf8[i] = endian.readUTF();
					r.skip(length);
					break;
				}
				case 7: // Class
				case 8: // String
				case 16: // MethodType
				case 19: // Module
				case 20: // Package
					r.skip(2);
					break;
				case 3: // Integer
				case 4: // Float
				case 9: // Field ref
				case 10: // Method ref
				case 11: // Interface method ref
				case 12: // Name and type
				case 17: // Dynamic
				case 18: // InvokeDynamic
					r.skip(4);
					break;
				case 5: // Long
				case 6: // Double
					r.skip(8);
					// Long and Double entries occupy two pool slots, so the index advances twice.
					i++;
					break;
				case 15: // Method handle
					r.skip(3);
					break;
				default:
					throw new IOException("Unknown constant-pool tag " + tag);
			}
		}

		int constantPoolEnd = r.pos;
		boolean hasLookup = false;
		for (String value : utf8)
		{
			if ("java/lang/invoke/MethodHandles$Lookup".equals(value))
			{
				hasLookup = true;
			}
		}

		// Keeps the new count, constantCount + 6, within the unsigned 16-bit field: 65529 + 6 =
		// 65535.
		if (!hasLookup || constantCount > 65529)
		{
			throw new IOException("Unrecognized BattleScape config helper");
		}

		r.skip(6); // Access flags, this class, and super class.
		// Interface count, then two bytes per interface index.
		r.skip(r.readUnsignedShort() * 2);
		int fields = r.readUnsignedShort();
		for (int i = 0; i < fields; i++)
		{
			// Access flags, name index and descriptor index.
			r.skip(6);
			int attributes = r.readUnsignedShort();
			for (int j = 0; j < attributes; j++)
			{
				r.skip(2);
				r.skip(r.readLength());
			}
		}

		int methods = r.readUnsignedShort();
		int codeStart = -1;
		int codeEnd = -1;
		int codeName = 0;
		int foundHelpers = 0;
		for (int i = 0; i < methods; i++)
		{
			int access = r.readUnsignedShort();
			int name = r.readUnsignedShort();
			int desc = r.readUnsignedShort();
			int attributes = r.readUnsignedShort();
			boolean helper = "callDefaultMethod".equals(utf8[name]) && DESC.equals(utf8[desc]);

			// 0x0008 is the static flag; the replacement body treats locals 0 to 2 as the three
			// parameters, which fits only a static method.
			if (helper && (access & 0x0008) == 0)
			{
				throw new IOException("Config helper is not static");
			}

			for (int j = 0; j < attributes; j++)
			{
				int attributeName = r.readUnsignedShort();
				int length = r.readLength();

				if (helper && "Code".equals(utf8[attributeName]))
				{
					// pos is already past the two-byte name and four-byte length, so minus 6 marks
					// the attribute's start, and codeEnd marks the end of its body.
					codeStart = r.pos - 6;
					codeEnd = r.pos + length;
					codeName = attributeName;
					foundHelpers++;
				}

				r.skip(length);
			}
		}

		if (foundHelpers != 1)
		{
			throw new IOException("Expected exactly one default-method helper");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(input.length + 200);
		DataOutputStream data = new DataOutputStream(out);
		data.write(input, 0, 8);
		// New entries take indices constantCount to constantCount + 5; with a count of 100 the
		// Class is 101 and the MethodRef 105.
		data.writeShort(constantCount + 6);
		// Copies the existing entries, skipping the 8 header bytes and the old 2-byte count.
		data.write(input, 10, constantPoolEnd - 10);

		data.writeByte(1); // Utf8 "solritec/core/BattleScapeJava"
		data.writeUTF("solritec/core/BattleScapeJava");
		data.writeByte(7); // Class
		data.writeShort(constantCount);
		data.writeByte(1); // Utf8 "invokeDefault"
		data.writeUTF("invokeDefault");
		data.writeByte(1); // Utf8 descriptor
		data.writeUTF(DESC);
		data.writeByte(12); // NameAndType
		data.writeShort(constantCount + 2);
		data.writeShort(constantCount + 3);
		data.writeByte(10); // MethodRef
		data.writeShort(constantCount + 1);
		data.writeShort(constantCount + 4);

		// Everything up to the helper's Code attribute is copied unchanged, and its attribute name
		// index is reused.
		data.write(input, constantPoolEnd, codeStart - constantPoolEnd);
		data.writeShort(codeName);
		// 19 = 2 max_stack + 2 max_locals + 4 code_length + 7 code bytes + 2 exception-table count
		// + 2 attribute count.
		data.writeInt(19); // Code attribute: aload 0..2, invokestatic invokeDefault, areturn
		data.writeShort(3);
		data.writeShort(3);
		data.writeInt(7);
		// aload_0, aload_1, aload_2, then invokestatic on the new MethodRef and areturn.
		data.writeByte(0x2A);
		data.writeByte(0x2B);
		data.writeByte(0x2C);
		data.writeByte(0xB8);
		data.writeShort(constantCount + 5);
		data.writeByte(0xB0);
		// Empty exception table and no nested attributes, so the old body's sub-attributes are
		// dropped with it.
		data.writeShort(0);
		data.writeShort(0);
		data.write(input, codeEnd, input.length - codeEnd);
		data.flush();
		return out.toByteArray();
	}

	private BattleScapeJava()
	{
	}

	/**
	 * Big-endian cursor over the class bytes; every read checks bounds and throws IOException on
	 * truncation.
	 */
	private static final class ClassReader
	{
		final byte[] data;
		int pos;

		ClassReader(byte[] data)
		{
			this.data = data;
		}

		void ensureAvailable(int length) throws IOException
		{
			// A negative length also catches four-byte lengths read above Integer.MAX_VALUE.
			if (length < 0 || length > data.length - pos)
			{
				throw new IOException("Truncated config class");
			}
		}

		int readUnsignedByte() throws IOException
		{
			ensureAvailable(1);
			return data[pos++] & 0xFF;
		}

		int readUnsignedShort() throws IOException
		{
			return (readUnsignedByte() << 8) | readUnsignedByte();
		}

		int readInt() throws IOException
		{
			return (readUnsignedShort() << 16) | readUnsignedShort();
		}

		int readLength() throws IOException
		{
			int length = readInt();
			ensureAvailable(length);
			return length;
		}

		void skip(int length) throws IOException
		{
			ensureAvailable(length);
			pos += length;
		}
	}
}
