/*
 * Turns a framed binary packet into a typed response object. parse picks the response class from
 * the packet flag, then walks the body with a running offset. Strings and blobs are prefixed by a
 * variable-size length field, which readLengthSize (how many bytes) and readLength (the value)
 * decode; fixed-width numbers go through readNumber. readString and readNumber throw the checked
 * PushException on bad lengths, and parse rethrows it unchecked through sneakyThrow.
 */
package com.sina.push.parse;

import com.sina.push.error.PushException;
import com.sina.push.packet.codec.Packet;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.BasePacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.CloseWaitPacket;
import com.sina.push.response.ConnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.WesyncMsgPacket;
import com.sina.push.util.Logger;
import com.sina.push.util.PushUtils;

public final class BinMessageParser {

	// 读取变长长度值：首字节取低6位，其后各字节依次拼接
	private static int readLength(final byte[] bytes, int startPos, int mark) {
		// The top two bits of the first byte belong to the size prefix, so only its low 6 bits
		// count; each later byte shifts the value left by 8. Example: bytes 0x45 0x10 with mark 2
		// give 5, then (5 << 8) | 0x10 = 1296.
		int length = 0;
		for (int i = 0; i < mark; i++) {
			if (0 == i) {
				length = (bytes[startPos] & 0x3f);
			} else {
				length = ((length << 8) | (bytes[i + startPos] & 0xff));
			}
		}
		return length;
	}

	// 长度字段所占字节数，由首字节高2位决定
	private static int readLengthSize(byte[] body, int startIndex) {
		byte b = body[startIndex];
		// The two high bits hold 0 to 3, so the prefix spans 1 to 4 bytes; a first byte of 0x45
		// (binary 01xxxxxx) gives 2.
		return (((b & 0x00C0) >> 6) & 0x0003) + 1;
	}

	/**
	 * Returns null for any flag not listed, since result stays unset. Fixed offsets such as
	 * body[0] assume the body is at least that long.
	 */
	public static BasePacket parse(Packet packet) {
		BasePacket result = null;

		int type = packet.getFlag();
		byte[] body = packet.getBody();
		try {
			switch (type) {
			case 0x0b:
				result = new ConnectPacket();
				ConnectPacket connPack = (ConnectPacket) result;
				connPack.name = "ConnectResult";
				connPack.result = body[0];
				connPack.status = body[1];
				connPack.flag = body[2];
				// Connect body: result, status and flag bytes, then a length-prefixed device id
				// starting at index 3, then a 2-byte heartbeat interval.
				int curIndex = 3;
				int mark = readLengthSize(body, curIndex);
				int length = readLength(body, curIndex, mark);
				connPack.deviceId = readString(body, curIndex + mark, length);
				// Skipping both the prefix and the string puts curIndex on the interval field.
				curIndex += (mark + length);
				connPack.heartbeatInterval = readNumber(body, curIndex, 2);
				break;
			// 心跳包响应包
			case 0x11:
				result = new HeartBeatPacket();
				// Heartbeat, push and action responses carry the frame's sequence number; the
				// other types leave it unset.
				result.sequence = packet.getSequence();
				HeartBeatPacket hbPack = (HeartBeatPacket) result;
				hbPack.name = "HeartBeat";
				hbPack.interval = readNumber(body, 0, 2);
				break;
			case 0x0f:
				// LoginPacket
				result = new LoginPacket();
				LoginPacket loginPack = (LoginPacket) result;
				loginPack.name = "LoginResult";
				loginPack.result = body[0];
				break;
			case 0x0d:
				// AuthPacket
				result = new AuthPacket();
				AuthPacket authPack = (AuthPacket) result;
				authPack.name = "AuthResult";
				authPack.result = body[0];
				// Auth body: result byte, device id, one flag byte, aid, then a 2-byte port;
				// offset moves past each field in that order.
				int offset = 1;
				mark = readLengthSize(body, offset);
				length = readLength(body, offset, mark);
				authPack.deviceId = readString(body, offset + mark, length);
				offset = offset + mark + length;
				authPack.flag = body[offset];
				offset++;
				mark = readLengthSize(body, offset);
				length = readLength(body, offset, mark);
				authPack.aid = readString(body, offset + mark, length);
				offset = offset + mark + length;
				authPack.port = readNumber(body, offset, 2);
				break;
			case 0x13:
				result = new PushMsgPacket();
				result.sequence = packet.getSequence();
				PushMsgPacket publishPack = (PushMsgPacket) result;
				publishPack.name = "PushMsg";
				// Two length-prefixed strings, message id then data, read back to back.
				int offset0 = 0;
				int mark0 = readLengthSize(body, offset0);
				int length0 = readLength(body, offset0, mark0);
				publishPack.msgId = readString(body, offset0 + mark0, length0);
				offset0 = offset0 + mark0 + length0;
				mark0 = readLengthSize(body, offset0);
				length0 = readLength(body, offset0, mark0);
				publishPack.data = readString(body, offset0 + mark0, length0);
				// needAck comes from the last byte of the body, not from the position after data,
				// so any bytes in between are ignored.
				publishPack.needAck = body[body.length - 1];
				break;
			case 0x18:
				result = new WesyncMsgPacket();
				WesyncMsgPacket wesyncMsgPacket = (WesyncMsgPacket) result;
				wesyncMsgPacket.name = "wesync downPacket";
				
				// Wesync body: a length-prefixed binary payload followed by a length-prefixed log
				// id.
				int offset_wesync = 0;
				int mark_wesync = readLengthSize(body, offset_wesync);
				int length_wesync = readLength(body, offset_wesync, mark_wesync);

				int data_start = offset_wesync+mark_wesync;
				byte[] data_wesync = null;
				if( length_wesync>0 ) {
					// The payload is copied raw rather than through readString, so the
					// remaining-bytes check is done here; failing it aborts the whole parse.
					if (length_wesync > body.length - data_start) {
						throw new PushException("BinMessageParser.parse: server data error");
					}
					data_wesync = new byte[length_wesync];
					Logger.debug("dealSyncMsgPacket:[body.length="+body.length+",datalength="+length_wesync+"]");
					
					System.arraycopy(body, data_start, data_wesync, 0, length_wesync);
					
				} else {
					// A zero length leaves downData null instead of an empty array.
					data_wesync = null;
				}
				wesyncMsgPacket.downData = data_wesync;
				
				// The log id prefix starts right after the payload; with an empty payload it
				// starts at data_start.
				int next_start = data_start+length_wesync;
				mark_wesync = readLengthSize(body, next_start);
				length_wesync = readLength(body, next_start, mark_wesync);
				// A bad log id is only printed, so the packet is still returned with logId unset.
				try {
					wesyncMsgPacket.logId = readString(body, next_start + mark_wesync, length_wesync);
				} catch (PushException e) {
					e.printStackTrace();
				}
				break;
			case 0x14:
				result = new CloseWaitPacket();
				//0代表正常的关闭，1代表出现异常
				CloseWaitPacket closeWaitPacket = (CloseWaitPacket) result;
				closeWaitPacket.name = "Disconnect";
				// Fixed layout: a 1-byte reason, then a 2-byte close wait at index 1 and a 2-byte
				// reconnect wait at index 3, five bytes in all.
				closeWaitPacket.reason=readNumber(body, 0, 1);
				closeWaitPacket.closeWait=readNumber(body, 1, 2);
				closeWaitPacket.reconnectWait=readNumber(body, 3, 2);
				break;
			case 0x1b:
				result = new ActionPacket();
				result.sequence = packet.getSequence();
				ActionPacket actionPack = (ActionPacket) result;
				actionPack.name = "ActionPacket";
				// Two 2-byte numbers at indexes 0 and 2.
				actionPack.type = readNumber(body, 0, 2);
				actionPack.value = readNumber(body, 2, 2);
				break;
			case 0x17:
				result = new ClickMsgPacket();
				ClickMsgPacket clickMsg = (ClickMsgPacket) result;
				clickMsg.name = "ClickResult";
				int offset1 = 0;
				int mark1 = readLengthSize(body, offset1);
				int length1 = readLength(body, offset1, mark1);
				clickMsg.msgId = readString(body, offset1 + mark1, length1);
				// Like needAck, the click result is the last byte of the body.
				clickMsg.result = body[body.length - 1];
			}
		} catch (PushException e) {
			// sneakyThrow never returns. The throw only tells the compiler this path ends, and the
			// caller receives the original PushException without parse declaring it.
			throw sneakyThrow(e);
		}
		return result;
	}

	/**
	 * @function 从body中读取字符串
	 */
	private static String readString(byte[] body, int startIndex, int length) throws PushException {
		String value = null;
		// Lengths above 100 << 10 = 102400 bytes are refused before any allocation.
		if (length > 100 << 10) {
			throw new PushException("BinMessageParser.getStringData:read length overflow");
		} else if (length > body.length - startIndex) {
			throw new PushException("BinMessageParser.getStringData: server data error");
		}
		byte[] data = new byte[length];
		System.arraycopy(body, startIndex, data, 0, length);			
		// Bytes are decoded with the platform default charset.
		value = new String(data);		
		return value;
	}
	
	private static int readNumber(byte[] body, int startIndex, int length) throws PushException {
		int value = 0;
		// Same length checks as readString; the copied bytes are then converted by
		// PushUtils.bytesToInt.
		if (length > 100 << 10) {
			throw new PushException("BinMessageParser.getStringData:read length overflow");
		} else if (length > body.length - startIndex) {
			throw new PushException("BinMessageParser.getStringData: server data error");
		}
		byte[] data = new byte[length];
		System.arraycopy(body, startIndex, data, 0, length);
		value = PushUtils.bytesToInt(data);			
		return value;
	}

	// 不声明受检异常地向上抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At the call site T is inferred as an unchecked type, and the cast is erased at runtime,
		// so any Throwable passes through unchanged.
		throw (T) thrown;
	}
	
}
