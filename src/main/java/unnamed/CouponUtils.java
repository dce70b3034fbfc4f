/*
 * Static helpers shared by the screens. They read and write little-endian integers for the binary
 * replies and hex- and percent-encode UTF-8 text for request parameters. They also split text at
 * CRLF into lines wrapped to the screen width, format an HH:mm clock string, check characters,
 * scale images by nearest neighbour, and look up ad images and identifiers stored against
 * AdCanvas.adCodes.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

public final class CouponUtils {

	/**
	 * Reads four bytes as an unsigned little-endian value: bytes 01 02 00 00 give 1 + 2 * 256 =
	 * 513. A top byte of 128 or more wraps the int, so FF FF FF FF gives -1. The caller must keep
	 * ofs + 3 inside buf.
	 */
	public static int readInt32(byte[] buf, int ofs) {
		int result = 0;
		int i, j;
		for (i = 0; i < 4; i++) {
			int exp = 1;
			for (j = 0; j < i; j++)
				exp *= 256;

			if (buf[ofs + i] >= 0)
				result += buf[ofs + i] * exp;
			else
				result += (256 + buf[ofs + i]) * exp;
		}
		return result;
	}

	/**
	 * Works like readInt32 over two bytes, so the result is always 0 to 65535.
	 */
	public static int readInt16(byte[] buf, int ofs) {
		int result = 0;
		int i, j;
		for (i = 0; i < 2; i++) {
			int exp = 1;
			for (j = 0; j < i; j++)
				exp *= 256;

			if (buf[ofs + i] >= 0)
				result += buf[ofs + i] * exp;
			else
				result += (256 + buf[ofs + i]) * exp;
		}
		return result;
	}

	/**
	 * Inverse of readInt32, with the low byte first, so 513 gives {1, 2, 0, 0}.
	 */
	public static byte[] toBytes(int val) {
		int M = val;
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			b[i] = new Integer(M & 0xff).byteValue();
			M = M >> 8;
		}
		return b;
	}

	/**
	 * Each UTF-8 byte becomes two uppercase hex digits, e.g. "a" gives "61". Negative bytes get
	 * 256 added first, so a byte of -1 gives "FF". Null input returns null.
	 */
	public static String toHex(String s) {
		String ret = "";
		int n1, n2;
		String i1, i2;
		byte[] buf = null;

		if (s == null)
			return null;
		try {
			buf = s.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < buf.length; i++) {
			if (buf[i] < 0) {
				n1 = (256 + buf[i]) / 16;
				n2 = (256 + buf[i]) % 16;
				i1 = hexDigit(n1);
				i2 = hexDigit(n2);
			} else {
				n1 = buf[i] / 16;
				n2 = buf[i] % 16;
				i1 = hexDigit(n1);
				i2 = hexDigit(n2);
			}

			ret = ret + i1;
			ret = ret + i2;
		}
		return ret;
	}

	/**
	 * Encodes a query value as the server decodes it: letters, digits and "-._~" stay, and every
	 * other UTF-8 byte becomes '%' and its two toHex digits, so "a&b c" gives "a%26b%20c".
	 */
	public static String urlEncode(String s) {
		String hex = toHex(s);
		String ret = "";
		for (int i = 0; i < hex.length(); i += 2) {
			// Each hex pair is turned back into its byte value. Bytes of non-ASCII text come back
			// as chars of 128 or more, which hasInvalidChars flags, so they are always escaped.
			char c = (char) Integer.parseInt(hex.substring(i, i + 2), 16);
			if (!hasInvalidChars("" + c, 0) || "-._~".indexOf(c) >= 0) {
				ret = ret + c;
			} else {
				ret = ret + "%" + hex.substring(i, i + 2);
			}
		}
		return ret;
	}

	/**
	 * Only called with 0 to 15, which division and remainder by 16 guarantee; any other value
	 * gives null.
	 */
	private static String hexDigit(int n) {
		String ret = null;
		switch (n) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			ret = "" + n;
			break;
		case 10:
			ret = "A";
			break;
		case 11:
			ret = "B";
			break;
		case 12:
			ret = "C";
			break;
		case 13:
			ret = "D";
			break;
		case 14:
			ret = "E";
			break;
		case 15:
			ret = "F";
			break;
		}
		return ret;
	}

	public static String getPlatform() {
		String p = null;
		try {
			p = System.getProperty("microedition.platform");
			// A missing property makes replace throw on null, and the catch then returns "j2me";
			// otherwise spaces become underscores.
			p = p.replace(' ', '_');
		} catch (Exception e) {
			e.printStackTrace();
			return "j2me";
		}

		return p;
	}

	/**
	 * Splits at each CRLF and wraps every non-empty segment, so "ab", an empty line and "cd" give
	 * the wrapped "ab" followed by the wrapped "cd"; empty lines are dropped.
	 */
	public static Vector splitLines(String str) {
		String pattern = null;
		Vector vlines = new Vector();
		boolean hasFind = true;
		int offset = 0;
		String substring = str;
		int crlf = 0;
		pattern = "\r\n";
		while (hasFind) {
			if ((crlf = substring.indexOf(pattern)) >= 0) {
				String temp;
				temp = substring.substring(0, crlf);
				if (temp.length() > 0) {
					wrapLine(temp, vlines);
				}
				offset = 0;
				substring = substring.substring((crlf + pattern.length()), substring.length());
			} else {
				String temp;
				temp = substring.substring(0, substring.length());
				if (temp.length() > 0) {
					wrapLine(temp, vlines);
				}
				hasFind = false;
			}
		}
		return vlines;


	}

	// Breaks one line into pieces that fit the available screen width
	private static void wrapLine(String temp, Vector vlines) {
		String s = null;
		int lineWidth = 0;
		int len = temp.length();
		int enWidth = 0;
		int cnWidth = MainMidlet.font_small.stringWidth("赢");
		MainMidlet.font_small.stringWidth("A");

		if (MainMidlet.intoRoad == 4) {
			lineWidth = MainMidlet.screenWidth - cnWidth * 2;
		} else {
			lineWidth = MainMidlet.screenWidth;
		}

		for (int i = 0; i < len; i++) {
			boolean isCom = true;
			int off = i;
			enWidth = 0;
			// Adds character widths from i until the total reaches lineWidth - 24 or the text
			// ends; the character that crosses the limit stays on this piece.
			while (isCom) {
				if (off == len - 1) {
					enWidth = enWidth + MainMidlet.font_small.stringWidth(temp.substring(off));
					isCom = false;
					off = len;
					break;
				}

				enWidth = enWidth + MainMidlet.font_small.stringWidth(temp.substring(off, off + 1));
				char currentchar = temp.charAt(off + 1);
				if (enWidth >= lineWidth - 12 - 12) {
					isCom = false;
				} else {
					if (off < len - 1) {
						off++;
					}
				}
			}

			if (off == len) {
				s = temp.substring(i, off);
			} else {
				s = temp.substring(i, off + 1);
			}
			vlines.addElement(s);
			// Setting i to off, followed by the loop's i++, starts the next piece right after the
			// last character taken.
			i = off;
		}
	}

	/**
	 * Returns 24-hour time with zero padding, so 9:05 gives "09:05".
	 */
	public static String currentTime() {
		String currentTime = "";
		String hour = null;
		String minu = null;
		TimeZone timeZone = null;
		Calendar calendar = null;
		int h = 0, m = 0;

		timeZone = TimeZone.getDefault();
		calendar = Calendar.getInstance(timeZone);

		calendar.getTime();
		h = calendar.get(Calendar.HOUR_OF_DAY);
		m = calendar.get(Calendar.MINUTE);
		if (h < 10) {
			hour = "0" + h;
		} else {
			hour = "" + h;
		}

		if (m < 10) {
			minu = hour + ":0" + m;
		} else {
			minu = hour + ":" + m;
		}

		return minu;
	}

	/**
	 * With upChar 0 only ASCII letters and digits pass; with any other value only digits pass. An
	 * empty string returns false.
	 */
	public static boolean hasInvalidChars(String str, int upChar) {
		boolean hasInvalidChars = false;
		char ch;

		for (int i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			if (upChar == 0) {
				if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')) {
					hasInvalidChars = true;
					break;
				}
			} else {
				if (ch < '0' || ch > '9') {
					hasInvalidChars = true;
					break;
				}
			}
		}
		return hasInvalidChars;

	}
	
	/**
	 * Scales rather than tiles. Each destination column i is clipped to one pixel, and the source
	 * is shifted so that source column i * oWidth / bannerWidth lands there; rows are then
	 * stretched the same way. With oWidth 10 and bannerWidth 20, column 5 shows source column 2.
	 */
	public static Image tileImage(Image tileImage, int bannerWidth, int bannerHeight) {

		int oWidth = tileImage.getWidth();
		int oHeight = tileImage.getHeight();

		Image dstImageColum = Image.createImage(bannerWidth, oHeight);
		Graphics gc1 = dstImageColum.getGraphics();
		for (int i = 0; i < bannerWidth; i++) {
			gc1.setClip(i, 0, 1, oHeight);
			gc1.drawImage(tileImage, i - i * oWidth / bannerWidth, 0, Graphics.LEFT | Graphics.TOP);
		}

		Image dstImage = Image.createImage(bannerWidth, bannerHeight);
		Graphics gc = dstImage.getGraphics();
		for (int j = 0; j < bannerHeight; j++) {
			gc.setClip(0, j, bannerWidth, 1);
			gc.drawImage(dstImageColum, 0, j - j * oHeight / bannerHeight, Graphics.LEFT | Graphics.TOP);
		}

		return dstImage;
	}

	/**
	 * Type 1 loads ad2.png and type 2 loads ad1.png; any other type or a load failure gives null.
	 */
	private static Image loadAdImage(int imageType) {
		Image image = null;
		try {
			switch (imageType) {
			case 1:				
				image = Image.createImage("/ad2.png"); 				
				break;
			case 2:				
				image = Image.createImage("/ad1.png"); 
				break;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return image;
	}

	public static Image getAdImage(int id, int imageType) {
		Image image = null;
		byte[] buf = null;

		// The first matching code decides. Its image bytes come from MainMidlet.readData on
		// db_ad_infoMes at i + 1, and bytes that fail to decode fall back to the bundled image.
		for (int i = 0; i < AdCanvas.adCodes.length; i++) {
			if (AdCanvas.adCodes[i] == id) {
				buf = MainMidlet.readData(MainMidlet.db_ad_infoMes, i + 1);
				try {
					image = Image.createImage(buf, 0, buf.length);
				} catch (Exception ex) {
					ex.printStackTrace();
					image = loadAdImage(imageType);
				}
				return image;
			}
		}
		image = loadAdImage(imageType);
		return image;
	}

	// Builds "id|value$"; the last matching entry wins, 0 is used when none matches
	public static String adIdentifier(int id) {
		String adId = null;
		boolean hasId = false;

		for (int i = 0; i < AdCanvas.adCodes.length; i++) {
			if (AdCanvas.adCodes[i] == id) {
				hasId = true;
				adId = "" + id + "|" + AdCanvas.adValues[i] + "$";
			}
		}

		if (!hasId) {
			adId = "" + id + "|" + 0 + "$";
		}
		return adId;
	}

}
