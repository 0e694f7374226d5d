/*
 * Converts an IsoPackage, an ordered list of IsoField definitions and values, to and from a flat
 * byte message. pack computes a bitmap from the numeric ids of the checked fields of a deep clone
 * and stores it in the field with id "bitmap". It then hands the clone to merge, which writes each
 * checked field in package order as a length header followed by the field bytes. unpack walks the
 * same field order over incoming bytes and keeps a running offset that subByte advances. Fields
 * read before the bitmap are read unconditionally; after it, app-data fields are read only when
 * their bitmap bit is set. The length header's encoding depends on getLengthType(): "ascii" means
 * decimal digits as text, "hex" means plain binary bytes, and any other value takes the BCD path.
 */
package com.tormerix.packet8583.factory;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.model.BitMap;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.packet8583.model.IsoType;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;
import com.tormerix.utils.SimpleUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractIsoMsgFactory {

	/**
	 * Concrete factories must implement this hook, which takes a length and gives back bytes.
	 */
	protected abstract byte[] msgLength(int len);

	protected AbstractIsoMsgFactory(){}

	/**
	 * The bit64 switch and the bitmap value are set on _pkg, the object returned by deepClone, and
	 * _pkg is what merge writes.
	 */
	public byte[] pack(IsoPackage pkg) throws IOException, ClassNotFoundException {
		// 克隆一下报文
		IsoPackage _pkg = pkg.deepClone();
		// getCheckedSize() is only an initial capacity; the list grows if bit 1 is added as well.
		List<Integer> bitNums = new ArrayList<Integer>(pkg.getCheckedSize());
		for (IsoField f : _pkg) {
			// Null and unchecked fields get no bitmap bit, and neither do non-numeric ids such as
			// "bitmap".
			if (null == f || !f.isChecked() ) {
				continue;
			}
			if (!SimpleUtil.isNumeric(f.getId())) {
				continue;
			}
			int fieldNum = Integer.valueOf(f.getId());
			// The first field id above 64 turns the package into 128-bit mode and adds bit 1, the
			// flag for a second bitmap. After that isBit64() is false, so bit 1 is added only
			// once. For example, checked fields 3 and 70 give bitNums [3, 1, 70].
			if (_pkg.isBit64() && fieldNum > 64) {
				_pkg.setBit64(false);
				bitNums.add(1);
			}
			bitNums.add(fieldNum);
		}
		BitMap map;
		if (_pkg.isBit64()) {
			map = new BitMap(64);
		} else {
			map = new BitMap(128);
		}
		byte[] bitmap = map.addBits(bitNums);
		// A CHAR bitmap field of configured length 16 holds the bitmap as text, so
		// BCDHelper.bcdToString converts the bitmap bytes to a string and the string's bytes are
		// stored. Any other bitmap field takes the raw bytes.
		if (_pkg.getIsoField("bitmap").getIsoType() == IsoType.CHAR && _pkg.getIsoField("bitmap").getLength() == 16 ) {
			_pkg.getIsoField("bitmap").setByteValue(BCDHelper.bcdToString(bitmap, 0, bitmap.length).getBytes());
		} else {
			_pkg.getIsoField("bitmap").setByteValue(bitmap);
		}
		return merge(_pkg);
	}

	/**
	 * Builds the bitmap exactly as the one-argument pack does, from every checked field and not
	 * only those between startId and endId. Only the final merge is limited to that range.
	 */
	public byte[] pack(IsoPackage pkg, String startId, String endId) throws IOException, ClassNotFoundException {
		// 克隆一下报文
		IsoPackage _pkg = pkg.deepClone();
		List<Integer> bitNums = new ArrayList<Integer>(pkg.getCheckedSize());
		for (IsoField f : _pkg) {
			if (null == f || !f.isChecked() ) {
				continue;
			}
			if (!SimpleUtil.isNumeric(f.getId())) {
				continue;
			}
			int fieldNum = Integer.valueOf(f.getId());
			if (_pkg.isBit64() && fieldNum > 64) {
				_pkg.setBit64(false);
				bitNums.add(1);
			}
			bitNums.add(fieldNum);
		}
		BitMap map;
		if (_pkg.isBit64()) {
			map = new BitMap(64);
		} else {
			map = new BitMap(128);
		}
		byte[] bitmap = map.addBits(bitNums);
		if (_pkg.getIsoField("bitmap").getIsoType() == IsoType.CHAR && _pkg.getIsoField("bitmap").getLength() == 16 ) {
			_pkg.getIsoField("bitmap").setByteValue(BCDHelper.bcdToString(bitmap,0, bitmap.length).getBytes());
		} else {
			_pkg.getIsoField("bitmap").setByteValue(bitmap);
		}
		return merge(_pkg, startId, endId);
	}

	/**
	 * 解包。
	 */
	public void unpack(byte[] data, IsoPackage pkg) throws Exception {
		// 报文格式错误
		if (pkg == null || pkg.size() == 0) {
			// An empty or null configuration is rejected, because unpacking needs the field list
			// to know how to cut the bytes.
			throw new IllegalArgumentException("Configuration is empty，Please check if IsoPackage is empty");
		}
		// 处理完Bitmap之后可以根据Bitmap解析其他数据域位置
		BitMap map = null;
		// nextPos is the offset into data of the next unread byte. Each subByte call returns the
		// bytes it consumed, header included, and that count is added here.
		int nextPos = 0;
		// Stays false until the "bitmap" field has been parsed. Until then, app-data fields are
		// skipped without consuming any bytes.
		boolean getMap = false;
		for (IsoField f : pkg) {
			LogUtil.si(getClass(), LogUtil.LOG_8583, f.getId() + "解包数据为:" + f.toString()+ "\n");
			LogUtil.si(getClass(), LogUtil.LOG_8583, f.getId() + "Unpack data is:" + f.toString()+ "\n");
			// For app-data fields the id must be an integer, because it is used as a bitmap
			// position.
			if (f.isAppData()) {
				if(!getMap) {
					continue;
				}
				// 根据Bitmap处理应用数据域
				int bitPos = Integer.valueOf(f.getId());
				// 第一个Bitmap位不代表第一个应用数据域。
				if(bitPos == 1) {
					// Bit 1 is the extension flag and carries no data, so field 1 is never read
					// from the stream.
					continue;
				}
				// getBit is given the id minus one, so field 2 checks index 1 and field 70 checks
				// index 69.
				bitPos = bitPos - 1;
				// When the bit is clear the field is left unread and nextPos does not move.
				if(map.getBit(bitPos) == 1) {// 如果Bitmap该位存在.
                    nextPos += subByte(data, nextPos, f);
				}
				continue;
			}
			// 根据配置解包数据域并获取value，
			nextPos += subByte(data, nextPos, f);
			// Non-app-data fields are always read in configuration order. When the id equals
			// "bitmap" (case-insensitive), the bytes just read become the map for the fields that
			// follow.
			if (f.getId().equalsIgnoreCase("bitmap")) {
				LogUtil.si(getClass(), LogUtil.LOG_8583, "获取到Bitmap数据");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "Get the Bitmap data.");
				// This mirrors pack: a CHAR bitmap arrives as text and is turned back into bytes
				// with StrToBCD before the BitMap is built.
				if (f.getIsoType() == IsoType.CHAR) {
					map = BitMap.addBits(BCDHelper.StrToBCD(f.getValue()));
				} else {
					map = BitMap.addBits(f.getByteValue());
				}
				getMap = true;
			}
		}
		LogUtil.si(getClass(), LogUtil.LOG_8583, "解包完pack数据为:" + pkg.toString());
		LogUtil.si(getClass(), LogUtil.LOG_8583, "Unpack the pack data for:" + pkg.toString());
	}

	/**
	 * Reads one field starting at beginPos, stores its bytes in isoField, and for variable types
	 * also overwrites its length. Returns the header size plus the data size. For example, an
	 * LLVAR field in BCD mode with header byte 0x12 reads 12 bytes and returns 13.
	 */
	private int subByte(byte[] data, int beginPos, IsoField isoField) throws UnsupportedEncodingException {
		int tpos = 0;
		byte[] value = null;
		switch(isoField.getIsoType()) {
		case BINARY:
		case CHAR:
		case NUMERIC:
			// Fixed-length types take their size from the configuration and have no header.
			tpos = isoField.getLength();
			checkRange(data, beginPos, tpos);
			value = new byte[isoField.getLength()];
			LogUtil.si(getClass(), LogUtil.LOG_8583, isoField.getId());
			System.arraycopy(data, beginPos, value, 0, tpos);
			break;
		case LLVAR:
		case LLBINARY:
			if(isoField.getLengthType().trim().equals("ascii")) {
				// 设置域长度
				byte[] head2 = new byte[2];
				head2[0] = data[beginPos];
				head2[1] = data[beginPos + 1];
				// The ascii header is two decimal characters, so "19" gives 19. Non-digit text
				// makes Integer.valueOf throw NumberFormatException.
				int firstLen2 = Integer.valueOf(new String(head2));
				LogUtil.si(getClass(), LogUtil.LOG_8583, "firstLen:" + firstLen2);
				checkRange(data, beginPos + 2, firstLen2);
				isoField.setLength(firstLen2);
				value = new byte[firstLen2];
				System.arraycopy(data, beginPos + 2, value, 0, firstLen2);
				tpos = 2 + firstLen2;
			} else {
				byte[] head = new byte[1];
				head[0] = data[beginPos];
				LogUtil.si(getClass(), LogUtil.LOG_8583, "llvarLen:" + head[0]);
				// 设置域长度
				int firstLen = 0;
				if(isoField.getLengthType().trim().equals("hex")) {
					// A one-byte binary header covers 0 to 255. The mask stops bytes of 0x80 and
					// above from turning negative, so 0x9C gives 156.
					firstLen = head[0] & 0xFF;
				} else {
					// BCD mode reads the header's hex text as a decimal number, so header byte
					// 0x37 gives a length of 37.
					firstLen = Integer.valueOf(EncodeUtil.hex(head));
				}
				LogUtil.si(getClass(), LogUtil.LOG_8583, "field.setLength():" + firstLen);
				checkRange(data, beginPos + 1, firstLen);
				isoField.setLength(firstLen);
				value = new byte[firstLen]; 
				System.arraycopy(data, beginPos + 1, value, 0, firstLen);
				tpos = 1 + firstLen;
			}
			break;
		case LLLVAR:
		case LLLBINARY:
			if(isoField.getLengthType().trim().equals("ascii")) {
				// 设置域长度
				byte[] head3 = new byte[3];
				head3[0] = data[beginPos];
				head3[1] = data[beginPos + 1];
				head3[2] = data[beginPos + 2];
				int first3Len = Integer.valueOf(new String(head3));
				LogUtil.si(getClass(), LogUtil.LOG_8583, "first3Len:" + first3Len);
				checkRange(data, beginPos + 3, first3Len);
				isoField.setLength(first3Len);
				value = new byte[first3Len];
				System.arraycopy(data, beginPos + 3, value, 0, first3Len);
				tpos = 3 + first3Len;
			} else {
				byte[] head2 = new byte[2];
				head2[0] = data[beginPos];
				head2[1] = data[beginPos + 1];
				// 设置域长度
				int firstLen = 0;
				if(isoField.getLengthType().trim().equals("hex")) {
					// The two header bytes are combined as high*255 + low, which matches merge's
					// /255 and %255 split. For example, 0x01 0x04 gives 259.
					firstLen = ((head2[0] & 0xFF)*255 + (head2[1] & 0xFF));
				} else {
					firstLen = Integer.valueOf(EncodeUtil.hex(head2));
				}
				checkRange(data, beginPos + 2, firstLen);
				isoField.setLength(firstLen);
				value = new byte[firstLen];
				System.arraycopy(data, beginPos + 2, value, 0, firstLen);
				tpos = 2 + firstLen;
			}
			break;
		case LLVAR_NUMERIC:
			if(isoField.getLengthType().trim().equals("ascii")) {
				// 设置域长度
				byte[] firstNumHead = new byte[2];
				firstNumHead[0] = data[beginPos];
				firstNumHead[1] = data[beginPos + 1];
				int firstNumLen = Integer.valueOf(new String(firstNumHead));
				LogUtil.si(getClass(), LogUtil.LOG_8583, "firstNumLen:" + firstNumLen);
				int realNumLen = 0;
				// The header counts digits, packed two to a byte and rounded up. A header of "19"
				// reads 10 bytes, and the field length is set to 10.
				realNumLen = firstNumLen/2 + firstNumLen%2;
				checkRange(data, beginPos + 2, realNumLen);
				isoField.setLength(realNumLen);
				value = new byte[realNumLen];
				System.arraycopy(data, beginPos + 2, value, 0, realNumLen);
				tpos = 2 + realNumLen;
			} else {
				byte[] head = new byte[1];
				head[0] = data[beginPos];
				// 实际数据域占用的字节数
				int realNumLen = 0;
				int encodeNumLen = 0;
				if(isoField.getLengthType().trim().equals("hex")) {
					// Here the field length is set to encodeNumLen + realNumLen, which gives back
					// the digit count. A header of 19 gives 9 + 10 = 19 with 10 bytes read; a
					// header of 20 gives 10 + 10 = 20.
					encodeNumLen = (head[0] & 0xFF) / 2;
					realNumLen = (encodeNumLen + (head[0] & 0xFF) % 2);
				} else {
					encodeNumLen = (Integer.valueOf(EncodeUtil.hex(head))/2);
					realNumLen = (encodeNumLen + Integer.valueOf(EncodeUtil.hex(head))%2);
				}
				checkRange(data, beginPos + 1, realNumLen);
				isoField.setLength(encodeNumLen + realNumLen);
				value = new byte[realNumLen];
				System.arraycopy(data, beginPos + 1, value, 0, realNumLen);
				tpos = 1 + realNumLen;
			}
			break;
		case LLLVAR_NUMERIC:
			if(isoField.getLengthType().trim().equals("ascii")) {
				// 设置域长度
				byte[] first3NumHead = new byte[3];
				first3NumHead[0] = data[beginPos];
				first3NumHead[1] = data[beginPos + 1];
				first3NumHead[2] = data[beginPos + 2];
				int firstNumLen = Integer.valueOf(new String(first3NumHead));
				LogUtil.si(getClass(), LogUtil.LOG_8583, "first3Len:" + firstNumLen);
				int realNumLen = 0;
				realNumLen = firstNumLen/2 + firstNumLen%2;
				checkRange(data, beginPos + 3, realNumLen);
				isoField.setLength(realNumLen);
				value = new byte[realNumLen];
				System.arraycopy(data, beginPos + 3, value, 0, realNumLen);
				tpos = 3 + realNumLen;
			} else {
				byte[] head2 = new byte[2];
				head2[0] = data[beginPos];
				head2[1] = data[beginPos + 1];
				// 实际数据域占用的字节数
				int realnum_len = 0;
				int encodenum_len = 0;
				if(isoField.getLengthType().trim().equals("hex")) {
					// Same rule as the one-byte case, with the digit count taken from the two-byte
					// high*255 + low header.
					encodenum_len = (((head2[0] & 0xFF)*255 + (head2[1] & 0xFF))/2);
					realnum_len = (encodenum_len + ((head2[0] & 0xFF)*255 + (head2[1] & 0xFF))%2);
				} else {
					encodenum_len = (Integer.valueOf(EncodeUtil.hex(head2))/2);
					realnum_len = (encodenum_len + Integer.valueOf(EncodeUtil.hex(head2))%2);
				}
				checkRange(data, beginPos + 2, realnum_len);
				isoField.setLength(encodenum_len + realnum_len);
				value = new byte[realnum_len];
				System.arraycopy(data, beginPos + 2, value, 0, realnum_len);
				tpos = 2 + realnum_len;
			}
			break;
		case LLTRACK:
			if(isoField.getLengthType().trim().equals("ascii")) {
				// 设置域长度
				byte[] head2 = new byte[2];
				head2[0] = data[beginPos];
				head2[1] = data[beginPos + 1];
				// The ascii header is the two-digit digit count written by merge; digits are packed two a byte.
				int firstLen = Integer.valueOf(new String(head2));
				LogUtil.si(getClass(), LogUtil.LOG_8583, "firstLen:" + firstLen);
				int realLen = firstLen / 2 + firstLen % 2;
				checkRange(data, beginPos + 2, realLen);
				// With ascii header "37", 19 bytes are read, but the field length stays the digit
				// count, 37.
				isoField.setLength(firstLen);
				value = new byte[realLen];
				System.arraycopy(data, beginPos + 2, value, 0, realLen);
				tpos = 2 + realLen;
			} else {
				byte[] head = new byte[1];
				head[0] = data[beginPos];
				// 设置域长度
				int firstLen = 0;
				if(isoField.getLengthType().trim().equals("hex")) {
					// In non-ascii modes the header value is used directly as the number of data
					// bytes, and the field length is set to that byte count.
					firstLen = head[0] & 0xFF;
				} else {
					firstLen = Integer.valueOf(EncodeUtil.hex(head));
				}
				checkRange(data, beginPos + 1, firstLen);
				isoField.setLength(firstLen);
				value = new byte[firstLen]; 
				System.arraycopy(data, beginPos + 1, value, 0, firstLen);
				tpos = 1 + firstLen;
			}
			break;
		case LLLTRACK:
			if(isoField.getLengthType().trim().equals("ascii")) {
				// 设置域长度
				byte[] head5 = new byte[3];
				head5[0] = data[beginPos];
				head5[1] = data[beginPos + 1];
				head5[2] = data[beginPos + 2];
				int first5Len = Integer.valueOf(new String(head5));
				LogUtil.si(getClass(), LogUtil.LOG_8583, "first5Len:" + first5Len);
				// With three ascii digits, "104" reads 52 bytes, and the field length stays 104.
				int realLen5 = first5Len / 2 + first5Len % 2;
				checkRange(data, beginPos + 3, realLen5);
				isoField.setLength(first5Len);
				value = new byte[realLen5];
				System.arraycopy(data, beginPos + 3, value, 0, realLen5);
				tpos = 3 + realLen5;
			} else {
				// 设置域长度
				byte[] head2 = new byte[2];
				head2[0] = data[beginPos];
				head2[1] = data[beginPos + 1];
				int firstLen = 0;
				if(isoField.getLengthType().trim().equals("hex")) {
					// The two-byte header is again high*255 + low, here taken as the number of
					// data bytes.
					firstLen = ((head2[0] & 0xFF)*255 + (head2[1] & 0xFF));
				} else {
					firstLen = Integer.valueOf(EncodeUtil.hex(head2));
				}
				checkRange(data, beginPos + 2, firstLen);
				isoField.setLength(firstLen);
				value = new byte[firstLen];
				System.arraycopy(data, beginPos + 2, value, 0, firstLen);
				tpos = 2 + firstLen;
			}
			break;
		case BITMAPCHILD:
			// A child bitmap parses itself and reports its own size. If it throws, unpacking
			// stops with an error.
			try {
				tpos = isoField.unpackChild(data, beginPos);
			} catch (Exception e) {
				throw new IllegalArgumentException("Child field " + isoField.getId() + " could not be unpacked", e);
			}
			break;
		default:
			break;
		}
		// A child bitmap leaves value unset because the child holds its own data, so only other
		// types store bytes here.
		if (isoField.getIsoType() != IsoType.BITMAPCHILD) {
			isoField.setByteValue(value);
			LogUtil.si(getClass(), LogUtil.LOG_8583, "subByte:" + BCDHelper.hex2DebugHexString(value, value.length) + "\n"+ isoField.toString());
		}
		
		return tpos;
	}

	/**
	 * Writing the test as offset > data.length - len avoids the int overflow that offset + len
	 * could cause. For example, with a length of 10, offset 8 and len 3 fails because 8 > 7.
	 */
	private static void checkRange(byte[] data, int offset, int len) {
		if (len < 0 || offset < 0 || offset > data.length - len) {
			throw new IllegalArgumentException("Field length " + len + " at offset " + offset + " exceeds data length " + data.length);
		}
	}

	/**
	 * 组包。
	 */
	public byte[] merge(IsoPackage pkg) throws IOException {
		// Writes the checked fields in package iteration order. 300 is only the starting buffer
		// size.
		ByteArrayOutputStream baoStream = new ByteArrayOutputStream(300);
		LogUtil.si(getClass(), LogUtil.LOG_8583, "merge(IsoPackage isoPackage)" + "\n");
		for (IsoField isoField : pkg) {
			// 如果为false则为不设置此域值
			if (!isoField.isChecked()) {
				continue;
			}
			LogUtil.si(getClass(), LogUtil.LOG_8583, "组包：" + isoField.toString());
			// 设置域长度
			byte[] head = null;
			switch(isoField.getIsoType()) {
			case LLVAR:
			case LLVAR_NUMERIC:
			case LLBINARY:
				if(isoField.getLengthType().trim().equals("ascii")) {
					// The ascii header is the length written as two characters, the form subByte
					// reads back with Integer.valueOf.
					head = EncodeUtil.ascii(isoField.getLength(), 2);
				} else {
					head = new byte[1];
					if(isoField.getLengthType().trim().equals("hex")) {
						// A one-byte binary header can only hold lengths from 0 to 255.
						head[0] = (byte)(isoField.getLength());
					} else {
						LogUtil.si(getClass(), LogUtil.LOG_8583, "field.getLength():" + isoField.getLength() + "\n");
						head = EncodeUtil.bcd(isoField.getLength(), 1);
					}
				}
				baoStream.write(head);
				LogUtil.si(getClass(), LogUtil.LOG_8583, "LL设置包长度:" + EncodeUtil.hex(head) + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "LL Length of the package:" + EncodeUtil.hex(head) + "\n");
				break;
			case LLLVAR:
			case LLLVAR_NUMERIC:
			case LLLBINARY:
				if(isoField.getLengthType().trim().equals("ascii")) {
					head = EncodeUtil.ascii(isoField.getLength(), 3);
				} else {
					head = new byte[2];
					if(isoField.getLengthType().trim().equals("hex")) {
						// Splits the length into base-255 bytes to match subByte. For example, 259
						// is written as 0x01 0x04.
						head[0] = (byte)(isoField.getLength()/255);
						head[1] = (byte)(isoField.getLength()%255);
					} else {
						head = EncodeUtil.bcd(isoField.getLength(), 2);
					}
				}
				baoStream.write(head);
				LogUtil.si(getClass(), LogUtil.LOG_8583, "LLL设置包长度:" + EncodeUtil.hex(head) + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "LLL Length of the package:" + EncodeUtil.hex(head) + "\n");
				break;
			case LLTRACK:
				if(isoField.getLengthType().trim().equals("ascii")) {
					head = EncodeUtil.ascii(isoField.getLength(), 2);
				} else {
					head = new byte[1];
					if(isoField.getLengthType().trim().equals("hex")) {
						// Track headers in hex and BCD modes carry the length halved, so a length
						// of 37 is written as 18.
						head[0] = (byte)(isoField.getLength()/2);
					} else {
						head = EncodeUtil.bcd(isoField.getLength()/2, 1);
					}
				}
				baoStream.write(head);
				LogUtil.si(getClass(), LogUtil.LOG_8583, "2磁道设置包长度:" + EncodeUtil.hex(head) + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "Length of the track2 setting:" + EncodeUtil.hex(head) + "\n");
				break;
			case LLLTRACK:
				if(isoField.getLengthType().trim().equals("ascii")) {
					head = EncodeUtil.ascii(isoField.getLength(), 3);
				} else {
					head = new byte[2];
					if(isoField.getLengthType().trim().equals("hex")) {
						// The halved length is split into base-255 bytes, the same way as for the
						// LLL types.
						head[0] = (byte)(isoField.getLength()/2/255);
						head[1] = (byte)((isoField.getLength()/2)%255);
					} else {
						head = EncodeUtil.bcd(isoField.getLength()/2, 2);
					}
				}
				baoStream.write(head);
				LogUtil.si(getClass(), LogUtil.LOG_8583, "3磁道打包设置包长度:" + EncodeUtil.hex(head) + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "Package length of track3 package:" + EncodeUtil.hex(head) + "\n");
				break;
			// A child field writes only what packChild returns, and its own byte value is not
			// written. If packChild throws, merging stops with an error.
			case BITMAPCHILD:
				try {
					byte[] assemblyData = isoField.packChild();
					baoStream.write(assemblyData);
				} catch (Exception e) {
					throw new IOException("Child field " + isoField.getId() + " could not be packed", e);
				}
				break;
			default:
				break;
			}
			// 设置域值
			LogUtil.si(getClass(), LogUtil.LOG_8583, "设置数据:" + EncodeUtil.hex(isoField.getByteValue()) + "\n");
			// Field bytes are written directly after the header. A field with no header case, such
			// as a fixed type, contributes only its bytes.
			if (isoField.getIsoType() != IsoType.BITMAPCHILD) {
				LogUtil.si(getClass(), LogUtil.LOG_8583, "Set the data:" + EncodeUtil.hex(isoField.getByteValue()) + "\n");
				baoStream.write(isoField.getByteValue());
			}
		}
		// Returns a new array exactly as long as the bytes written.
		byte[] tmp = baoStream.toByteArray();
		byte[] return_data = new byte[tmp.length];
		System.arraycopy(tmp, 0, return_data, 0, tmp.length);
		return return_data;
	}

	/**
	 * 只组包从start到end(含)之间的域。
	 */
	public byte[] merge(IsoPackage pkg, String start, String end) throws IOException {
		ByteArrayOutputStream baoStream = new ByteArrayOutputStream(300);
		LogUtil.si(getClass(), LogUtil.LOG_8583, "merge(IsoPackage isoPackage, String start, String end)" + "\n");
		LogUtil.si(getClass(), LogUtil.LOG_8583, "start = " + start + " end = " + end + "\n");
		// keys holds the ids from start through end, in package order, as found by getMacList.
		List<String> keys = getMacList(pkg, start, end);
		if(LogUtil.LOG_8583) {
			for(int i = 0; i < keys.size(); i++) {
				LogUtil.si(getClass(), LogUtil.LOG_8583, "第" + (i+1) + "个key = " + keys.get(i) + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "The " + (i+1) + " key = " + keys.get(i) + "\n");
			}
		}
		// A field is written only when it is checked and its id is among the keys. Headers and
		// values follow the same rules as the full merge.
		for (IsoField isoField : pkg) {
			// 如果为false则为不设置此域值
			if (!isoField.isChecked()
					|| !keys.contains(isoField.getId())) {
				LogUtil.si(getClass(), LogUtil.LOG_8583, "不是需要打包的key:" + isoField.getId() + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "Not the key that needs to be packaged:" + isoField.getId() + "\n");
				continue;
			}
			LogUtil.si(getClass(), LogUtil.LOG_8583, "是需要打包的key:" + isoField.getId() + "\n");
			LogUtil.si(getClass(), LogUtil.LOG_8583, "It's the key that needs to be packaged:" + isoField.getId() + "\n");
			// 设置域长度
			byte[] head = null;
			switch(isoField.getIsoType()) {
			case LLVAR:
			case LLVAR_NUMERIC:
			case LLBINARY:
				// head is allocated in advance for the hex branch; the ascii and BCD branches
				// replace it with the encoder's array.
				head = new byte[1];
				if(isoField.getLengthType().trim().equals("ascii")) {
					head = EncodeUtil.ascii(isoField.getLength(), 2);
				} else if(isoField.getLengthType().trim().equals("hex")) {
					head[0] = (byte)(isoField.getLength());
				} else {
					head = EncodeUtil.bcd(isoField.getLength(), 1);
				}
				baoStream.write(head);
				break;
			case LLLVAR:
			case LLLVAR_NUMERIC:
			case LLLBINARY:
				head = new byte[2];
				if(isoField.getLengthType().trim().equals("ascii")) {
					head = EncodeUtil.ascii(isoField.getLength(), 3);
				} else if(isoField.getLengthType().trim().equals("hex")) {
					head[0] = (byte)(isoField.getLength()/255);
					head[1] = (byte)(isoField.getLength()%255);
				} else {
					head = EncodeUtil.bcd(isoField.getLength(), 2);
				}
				baoStream.write(head);
				break;
			case LLTRACK:
				head = new byte[1];
				if(isoField.getLengthType().trim().equals("ascii")) {
					head = EncodeUtil.ascii(isoField.getLength(), 2);
				} else if(isoField.getLengthType().trim().equals("hex")) {
					head[0] = (byte)(isoField.getLength()/2);
				} else {
					head = EncodeUtil.bcd(isoField.getLength()/2, 1);
				}
				baoStream.write(head);
				LogUtil.si(getClass(), LogUtil.LOG_8583, "2磁道设置包长度:" + EncodeUtil.hex(head) + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "Length of the track2 setting:" + EncodeUtil.hex(head) + "\n");
				break;
			case LLLTRACK:
				head = new byte[2];
				if(isoField.getLengthType().trim().equals("ascii")) {
					head = EncodeUtil.ascii(isoField.getLength(), 3);
				} else if(isoField.getLengthType().trim().equals("hex")) {
					head[0] = (byte)(isoField.getLength()/2/255);
					head[1] = (byte)((isoField.getLength()/2)%255);
				} else {
					head = EncodeUtil.bcd(isoField.getLength()/2, 2);
				}
				baoStream.write(head);
				LogUtil.si(getClass(), LogUtil.LOG_8583, "3磁道打包设置包长度:" + EncodeUtil.hex(head) + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "Package length of track3 package:" + EncodeUtil.hex(head) + "\n");
				break;
			case BITMAPCHILD:
				try {
					byte[] assemblyData = isoField.packChild();
					baoStream.write(assemblyData);
				} catch (Exception e) {
					throw new IOException("Child field " + isoField.getId() + " could not be packed", e);
				}
				break;
			default:
				break;
			}
			// 设置域值
			if (isoField.getIsoType() != IsoType.BITMAPCHILD) {
				LogUtil.si(getClass(), LogUtil.LOG_8583, isoField.getId() + ":" + EncodeUtil.hex(isoField.getByteValue()));
				baoStream.write(isoField.getByteValue());
			}
		}
		byte[] tmp = baoStream.toByteArray();
		byte[] return_data = new byte[tmp.length];
		System.arraycopy(tmp, 0, return_data, 0, tmp.length);
		return return_data;
	}

	/**
	 * Walks the package by index. It collects the id equal to start and each id after it, and
	 * stops once it has added an id equal to end. If start never appears the list is empty, so the
	 * ranged merge writes nothing. If end never appears the list runs to the last field.
	 */
	private List<String> getMacList(IsoPackage pkg, String start, String end) {
		List<String> list = new ArrayList<String>();
		boolean need = false;
		int pos = 0;
		while(pos < pkg.size()) {
			if(pkg.get(pos).getId().equals(start)) {
				list.add(pkg.get(pos).getId());
				need = true;
			} else if(need) {
				list.add(pkg.get(pos).getId());
				if(pkg.get(pos).getId().equals(end)) {
					return list;
				}
			}
			pos++;
		}
		return list;
	}

	/**
	 * Puts the bitmap straight into pkg, with no clone. Every numeric id gets a bit whether it is
	 * checked or not, and the bitmap is always stored as raw bytes, even for a CHAR bitmap field.
	 */
	public void addBitmap(IsoPackage pkg) throws UnsupportedEncodingException {
		List<Integer> bitNums = new ArrayList<Integer>(pkg.getCheckedSize());
		for (IsoField f : pkg) {
			if (!SimpleUtil.isNumeric(f.getId())) {
				continue;
			}
			int fieldNum = Integer.valueOf(f.getId());
			// Unlike pack, this setBit64(false) changes the caller's package, so later calls start
			// in 128-bit mode.
			if (pkg.isBit64() && fieldNum > 64) {
				pkg.setBit64(false);
				bitNums.add(1);
			}
			bitNums.add(fieldNum);
		}
		BitMap map;
		if (pkg.isBit64()) {
			map = new BitMap(64);
		} else {
			map = new BitMap(128);
		}
		byte[] bitmap = map.addBits(bitNums);
		pkg.getIsoField("bitmap").setByteValue(bitmap);
	}
}
