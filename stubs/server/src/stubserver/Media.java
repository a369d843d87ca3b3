// Part of the stand-in platform server (stubs/server): builds tar.gz and zip archives, placeholder PNGs and small PDFs.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Media {
	private static final long FIXED_TIME = 1767225600000L;

	private Media() {
	}

	/** A ustar archive of the files (path to bytes), gzip-compressed; the same files give the same bytes. */
	static byte[] tgz(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
				if (name.length > 99) throw new IOException("name too long for tar: " + e.getKey());
				byte[] h = new byte[512];
				System.arraycopy(name, 0, h, 0, name.length);
				octal(h, 100, 8, 0644);
				octal(h, 108, 8, 0);
				octal(h, 116, 8, 0);
				octal(h, 124, 12, e.getValue().length);
				octal(h, 136, 12, FIXED_TIME / 1000);
				for (int k = 148; k < 156; k++) h[k] = ' ';
				h[156] = '0';
				System.arraycopy("ustar\u000000".getBytes(StandardCharsets.US_ASCII), 0, h, 257, 8);
				long sum = 0;
				for (byte b : h) sum += b & 0xff;
				octal(h, 148, 7, sum);
				gz.write(h);
				gz.write(e.getValue());
				gz.write(new byte[(512 - e.getValue().length % 512) % 512]);
			}
			gz.write(new byte[1024]);
		}
		return out.toByteArray();
	}

	private static void octal(byte[] h, int off, int len, long v) {
		String s = Long.toOctalString(v);
		while (s.length() < len - 1) s = "0" + s;
		System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, h, off, len - 1);
		h[off + len - 1] = 0;
	}

	static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				ZipEntry ze = new ZipEntry(e.getKey());
				ze.setTime(FIXED_TIME);
				z.putNextEntry(ze);
				z.write(e.getValue());
				z.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/** An RGB PNG of w x h: background colour with a darker band across the upper third. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			int c = (y > h / 6 && y < h / 3) ? (rgb >> 1) & 0x7f7f7f : rgb;
			for (int x = 0; x < w; x++) {
				raw.write(c >> 16);
				raw.write(c >> 8);
				raw.write(c);
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(idat, new Deflater(9))) {
			raw.writeTo(d);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		int32(ihdr, w);
		int32(ihdr, h);
		ihdr.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void int32(ByteArrayOutputStream o, long v) {
		o.write((int) (v >> 24));
		o.write((int) (v >> 16));
		o.write((int) (v >> 8));
		o.write((int) v);
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int32(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(t);
		out.write(data);
		int32(out, crc.getValue());
	}

	/** A mono 8-bit 8 kHz WAV: a sine tone of the given frequency and length. */
	static byte[] wav(int ms, int hz) {
		int n = 8 * ms;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		for (int k = 0; k < n; k++) b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hz * k / 8000.0)));
		return b.array();
	}

	/** A PDF with one page per entry, each page the entry's lines in Helvetica (WinAnsi). */
	static byte[] pdf(List<List<String>> pages) throws IOException {
		List<String> objs = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		int n = pages.size();
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		for (int p = 0; p < n; p++) kids.append(4 + 2 * p).append(" 0 R ");
		objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int p = 0; p < n; p++) {
			StringBuilder c = new StringBuilder("BT /F1 16 Tf 20 TL 72 770 Td\n");
			for (String line : pages.get(p)) {
				c.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
			}
			c.append("ET");
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p) + " 0 R >>");
			objs.add("<< /Length " + c.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + c + "\nendstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
		long[] offs = new long[objs.size()];
		for (int k = 0; k < objs.size(); k++) {
			offs[k] = out.size();
			out.write(((k + 1) + " 0 obj\n" + objs.get(k) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		long xref = out.size();
		StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (long o : offs) x.append(String.format("%010d 00000 n \n", o));
		x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		out.write(x.toString().getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}
}
