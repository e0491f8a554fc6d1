/*
 * Encodes and decodes tagged configuration records. Each record has the tag ID in byte 0, then a
 * payload, then a two-byte CRC16. parse narrows a character string to bytes, checks the CRC with
 * validate, and copies the decoded payload into static fields of General, Serial, AddressBlocking,
 * WriteProtect, ComMonitor and ConfigReader, chosen by the tag constants. The to* readers slice
 * the payload out of a record, while the toBytes overloads and wpRule build records in the other
 * direction. Write-protect rule records are counted per port in the shared rule array, and a
 * Tag_Count record marks the end of a read only when its count matches ConfigReader.tagCount.
 */
package com.velnedex.scadaswitch.ss20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Tag {

    /**
     * Tag IDs carried in byte 0 of each record, which parse switches on; none of them is 0, so
     * validate and parse can return 0 for a rejected record.
     */
    public static final int Tag_SiteInfo       = 0x01;
    public static final int Tag_Disable485     = 0x02;
    public static final int Tag_TermEnable     = 0x03;
    public static final int Tag_EnableBus      = 0x04;
    public static final int Tag_P1_Baud        = 0x05;
    public static final int Tag_P1_Parity      = 0x06;
    public static final int Tag_P1_Data        = 0x07;
    public static final int Tag_P1_Stop        = 0x08;
    public static final int Tag_P1_ByteDelay   = 0x09;
    public static final int Tag_P1_RTSEn       = 0x0A;
    public static final int Tag_P1_Key         = 0x0B;
    public static final int Tag_P1_ByteRem     = 0x0C;
    public static final int Tag_P2_Baud        = 0x0D;
    public static final int Tag_P2_Parity      = 0x0E;
    public static final int Tag_P2_Data        = 0x0F;
    public static final int Tag_P2_Stop        = 0x10;
    public static final int Tag_P2_ByteDelay   = 0x11;
    public static final int Tag_P2_RTSEn       = 0x12;
    public static final int Tag_P2_Key         = 0x13;
    public static final int Tag_P2_ByteRem     = 0x14;
    public static final int Tag_P3_Baud        = 0x15;
    public static final int Tag_P3_Parity      = 0x16;
    public static final int Tag_P3_Data        = 0x17;
    public static final int Tag_P3_Stop        = 0x18;
    public static final int Tag_P3_ByteDelay   = 0x19;
    public static final int Tag_P3_RTSEn       = 0x1A;
    public static final int Tag_P3_Key         = 0x1B;
    public static final int Tag_P3_ByteRem     = 0x1C;
    public static final int Tag_P1_Verify      = 0x1D;
    public static final int Tag_P2_Verify      = 0x1E;
    public static final int Tag_P3_Timeout     = 0x1F;
    public static final int Tag_AddressX1_Enable = 0x20;
    public static final int Tag_AddressX1_BlockAll = 0x21;
    public static final int Tag_AddressX1        = 0x22;
    public static final int Tag_AddressX1_Broadcast = 0x23;
    public static final int Tag_AddressX2_Enable = 0x24;
    public static final int Tag_AddressX2_BlockAll = 0x25;
    public static final int Tag_AddressX2        = 0x26;
    public static final int Tag_AddressX2_Broadcast = 0x27;
    public static final int Tag_WriteProtect1_Enable = 0x28;
    public static final int Tag_WriteProtect1_Rule   = 0x29;
    public static final int Tag_WriteProtect2_Enable = 0x2A;
    public static final int Tag_WriteProtect2_Rule   = 0x2B;
    public static final int Tag_ComMonitor_Enable = 0x2C;
    public static final int Tag_ComMonitor_AndOr  = 0x2D;
    public static final int Tag_ComMonitor_Toggle = 0x2E;
    public static final int Tag_ComMonitor1_Direction = 0x2F;
    public static final int Tag_ComMonitor1_MsgType = 0x30;
    public static final int Tag_ComMonitor1_Address = 0x31;
    public static final int Tag_ComMonitor1_UTimeout = 0x32;
    public static final int Tag_ComMonitor1_Unit = 0x33;
    public static final int Tag_ComMonitor1_Timeout = 0x34;
    public static final int Tag_ComMonitor2_Direction = 0x35;
    public static final int Tag_ComMonitor2_MsgType = 0x36;
    public static final int Tag_ComMonitor2_Address = 0x37;
    public static final int Tag_ComMonitor2_UTimeout = 0x38;
    public static final int Tag_ComMonitor2_Unit = 0x39;
    public static final int Tag_ComMonitor2_Timeout = 0x3A;
    public static final int Tag_P1_BSAP_Timeout = 0x3B;
    public static final int Tag_P2_BSAP_Timeout = 0x3C;
    public static final int Tag_P3_BSAP_Timeout = 0x3D;
    public static final int Tag_P1_BSAP_Enable = 0x3E;
    public static final int Tag_P2_BSAP_Enable = 0x3F;
    public static final int Tag_P1_KeepAlive = 0x40;   
    public static final int Tag_P2_KeepAlive = 0x41;  
    /**
     * Tag_Count is 0xFF, which validate can return only because it masks byte 0 with 0xFF; without
     * the mask the signed byte would give -1 and miss this case.
     */
    public static final int Tag_Count           = 0xFF;

    private static final Logger logger = LogManager.getLogger(Tag.class);
    
    /**
     * Baud lookup table: a record's 32-bit baud value is stored in Serial.baudRate as its index
     * here, so 9600 becomes 3 and 115200 becomes 7, while a rate not in the table gives -1 from
     * ArrayUtils.indexOf.
     */
    private static int[] brConvert = {1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200};
    
    /**
     * Number of write-protect rule records accepted so far for port 0 and port 1; parse uses it as
     * the slot for the next rule and stops storing after six per port, and nothing in this class
     * resets it.
     */
    public static int[] rule = {0, 0};

    /**
     * Recomputes the CRC16 over everything except the last two bytes and compares it with those
     * bytes, returning the tag ID (0 to 255) on a match and 0 otherwise, so a valid record whose
     * tag byte is 0 looks the same as a failure; the array needs at least two bytes for the
     * trailing reads.
     */
    public static int  validate(byte[] b)
    {
        byte[] crc = new byte[2];
        
        int TagID = b[0] & 0xFF;
        CRC16 crc16 = new CRC16();

        crc16.reset();
        crc16.update(b, 0, b.length - 2);

        // the stored CRC trails the record with its bytes swapped
        crc[1] = b[b.length - 2];
        crc[0] = b[b.length - 1];

        byte[] calc = crc16.getCrcBytes(); 
        
        // Arrays.equals needs equal length and order, so calc's first byte is checked against the
        // record's last byte and its second against the one before.
        if (Arrays.equals(crc, calc))
        {
            return TagID;
        }
        
        logger.trace("CRC Failed ");
        
        return 0;
    }

    /**
     * Each char is narrowed to its low 8 bits, so the string must carry one byte per char. Returns
     * 0 when the CRC fails or a Tag_Count record does not match; otherwise it returns the tag ID,
     * including IDs that have no case below and change nothing.
     */
    public static int  parse(String s) throws Exception
    {
        char[] c = s.toCharArray();
        byte[] b = new byte[c.length];
        
        for (int i = 0; i < c.length; i++)
        {
            b[i] = (byte)c[i];
        }
        
        int TagID = validate(b);

        if (TagID == 0)
        {
            return TagID;
        }
        
        logger.trace("TagID = " + TagID);
        
        switch (TagID)
        {
            case Tag_SiteInfo:
            {
                General.siteInfo = toString(b);
                break;
            }
            case Tag_Disable485: 
            {
               General.disableRs485 = toBoolean(b);
               break;
            }
            case Tag_TermEnable:
            {
                General.enableTerm = toBoolean(b);
                break;
            }
            case Tag_EnableBus:
            {
                General.enableBus = toBoolean(b);
                break;
            }
            case Tag_P1_Baud:
            {
                // toInteger reads four little-endian payload bytes, so payload 80 25 00 00 is 9600
                // and is stored as index 3.
                Serial.baudRate[0] = ArrayUtils.indexOf(brConvert, toInteger(b));
                break;
            }
            case Tag_P1_Parity:
            {
                // Parity is kept as the raw first payload byte with no offset, unlike data bits
                // and stop bits.
                Serial.parity[0] = toByte(b)[0];
                break;
            }
            case Tag_P1_Data:
            { 
                // Data bits are stored relative to 7, so a payload of 7 becomes 0 and 8 becomes 1.
                Serial.dataBits[0] = (byte)(toByte(b)[0] - 7);
                break;
            }
            case Tag_P1_Stop:
            {
                // Stop bits are stored relative to 1, so 1 becomes 0 and 2 becomes 1.
                Serial.stopBits[0] = (byte)(toByte(b)[0] - 1);
                break;
            }
            case Tag_P1_ByteDelay:
            {
                // toShort is signed, so a delay payload of 0x8000 or more reads back as a negative
                // number.
                Serial.byteDelay[0] = toShort(b);
                break;
            }
            case Tag_P1_RTSEn:
            {
                // The RTS keying byte is shifted down by one in the same way, so a payload of 1
                // stores 0.
                Serial.rtsKeying[0] = (byte)(toByte(b)[0] - 1);
                break;
            }
            case Tag_P1_Key:
            {
                Serial.keyDelay[0] = toShort(b);
                break;
            }
            case Tag_P1_ByteRem:
            {
                Serial.byteRemove[0] = toBoolean(b);
                break;
            }
            case Tag_P2_Baud:
            {
                Serial.baudRate[1] = ArrayUtils.indexOf(brConvert, toInteger(b));
                break;
            }
            case Tag_P2_Parity:
            {
                Serial.parity[1] = toByte(b)[0];
                break;
            }
            case Tag_P2_Data:
            {
                Serial.dataBits[1] = (byte)(toByte(b)[0] - 7);
                break;
            }
            case Tag_P2_Stop:
            {
                Serial.stopBits[1] = (byte)(toByte(b)[0] - 1);
                break;
            }
            case Tag_P2_ByteDelay:
            {
                Serial.byteDelay[1] = toShort(b);
                break;
            }
            case Tag_P2_RTSEn:
            {
                Serial.rtsKeying[1] = (byte)(toByte(b)[0] - 1);
                break;
            }
            case Tag_P2_Key:
            {
                Serial.keyDelay[1] = toShort(b);
                break;
            }
            case Tag_P2_ByteRem:
            {
                Serial.byteRemove[1] = toBoolean(b);
                break;
            }
            case Tag_P3_Baud:
            {
                Serial.baudRate[2] = ArrayUtils.indexOf(brConvert, toInteger(b));
                break;
            }
            case Tag_P3_Parity:
            {
                Serial.parity[2] = toByte(b)[0];
                break;
            }
            case Tag_P3_Data:
            {
                Serial.dataBits[2] = (byte)(toByte(b)[0] - 7);
                break;
            }
            case Tag_P3_Stop:
            {
                Serial.stopBits[2] = (byte)(toByte(b)[0] - 1);
                break;
            }
            case Tag_P3_ByteDelay:
            {
                Serial.byteDelay[2] = toShort(b);
                break;
            }
            case Tag_P3_RTSEn:
            {
                Serial.rtsKeying[2] = (byte)(toByte(b)[0] - 1);
                break;
            }
            case Tag_P3_Key:
            {
                Serial.keyDelay[2] = toShort(b);
                break;
            }
            case Tag_P3_ByteRem:
            {
                Serial.byteRemove[2] = toBoolean(b);
                break;
            }
            case Tag_P1_Verify:
            {
                Serial.verify[0] = toBoolean(b);
                break;
            }
            case Tag_P2_Verify:
            {
                Serial.verify[1] = toBoolean(b);
                break;
            }
            case Tag_P3_Timeout:
            {
               // Unlike the other serial settings, this is a single field and is not indexed by
               // port.
               Serial.timeout = toShort(b);
               break;
            }
            case Tag_AddressX1_Enable:
            {
                AddressBlocking.enable[0] = toBoolean(b);
                break;
            }
            case Tag_AddressX1_BlockAll:
            {
                AddressBlocking.blockAll[0] = toBoolean(b);
                break;
            }
            case Tag_AddressX1:
            {
                // Needs a 512-byte payload, because toIntArray reads 256 shorts and throws
                // BufferUnderflowException on a shorter record.
                AddressBlocking.addressX1 = toIntArray(b);
                break;
            }
            case Tag_AddressX1_Broadcast:
            {
                // Needs a 256-byte payload, with one flag byte per address.
                AddressBlocking.broadcastX1 = toBooleanArray(b);
                break;
            }
            case Tag_AddressX2_Enable:
            {
                AddressBlocking.enable[1] = toBoolean(b);
                break;    
            }
            case Tag_AddressX2_BlockAll:
            {
                AddressBlocking.blockAll[1] = toBoolean(b);
                break;
            }
            case Tag_AddressX2:
            {
                AddressBlocking.addressX2 = toIntArray(b);
                break;        
            }
            case Tag_AddressX2_Broadcast:
            {
                AddressBlocking.broadcastX2 = toBooleanArray(b);
                break;
            }
            case Tag_WriteProtect1_Enable:
            {
               WriteProtect.wpenable[0] = toBoolean(b); 
               break;
            }
            case Tag_WriteProtect1_Rule:
            {
                // Rule records fill slots 0 to 5 in arrival order; a seventh or later record for
                // the same port passes the CRC check but is dropped.
                if (rule[0] < 6)
                {
                    parseRule(b, 0, rule[0]);
                    rule[0]++;
                }
                break;
            }
            case Tag_WriteProtect2_Enable:
            {
               WriteProtect.wpenable[1] = toBoolean(b); 
               break;
            }
            case Tag_WriteProtect2_Rule:
            {
                if (rule[1] < 6)
                {
                    parseRule(b, 1, rule[1]);
                    rule[1]++;
                }
                break;
            }
            case Tag_ComMonitor_Enable:
            {
               ComMonitor.enable = toBoolean(b); 
               break;
            }
            case Tag_ComMonitor_AndOr:
            {
               // The and/or and toggle settings are taken as raw first payload bytes.
               ComMonitor.andor = toByte(b)[0];
               break;
            }
            case Tag_ComMonitor_Toggle:
            {
               ComMonitor.toggle = toByte(b)[0];
               break;
            }
            case Tag_ComMonitor1_Direction:
            {
                ComMonitor.direction[0] = toByte(b)[0];
                break;
            }
            case Tag_ComMonitor1_MsgType:
            {
                ComMonitor.msgtype[0] = toByte(b)[0];
                break;
            }
            case Tag_ComMonitor1_Address:
            {
               ComMonitor.monaddress[0] = toShort(b);
               break; 
            }
            case Tag_ComMonitor1_UTimeout:
            {
               // toInteger returns a signed int, and masking it into a long keeps it unsigned, so
               // FF FF FF FF gives 4294967295 rather than -1.
               ComMonitor.utimeout[0] = toInteger(b) & 0x00FFFFFFFFL;
               break; 
            }
            case Tag_ComMonitor1_Unit:
            {
               ComMonitor.unit[0] = toShort(b);
               break; 
            }
            case Tag_ComMonitor1_Timeout:
            {   
               ComMonitor.timeout[0] = toInteger(b) & 0x00FFFFFFFFL;
               break;
            }
            case Tag_ComMonitor2_Direction:
            {
                ComMonitor.direction[1] = toByte(b)[0];
                break;
            }
            case Tag_ComMonitor2_MsgType:
            {
                ComMonitor.msgtype[1] = toByte(b)[0];
                break;
            }
            case Tag_ComMonitor2_Address:
            {
               ComMonitor.monaddress[1] = toShort(b);
               break; 
            }
            case Tag_ComMonitor2_UTimeout:
            {
               ComMonitor.utimeout[1] = toInteger(b) & 0x00FFFFFFFFL;
               break; 
            }
            case Tag_ComMonitor2_Unit:
            {
               ComMonitor.unit[1] = toShort(b);
               break; 
            }
            case Tag_ComMonitor2_Timeout:
            {
               ComMonitor.timeout[1] = toInteger(b) & 0x00FFFFFFFFL;
               break;
            }
            case Tag_P1_BSAP_Timeout:
            {
                // BSAP timeouts cover all three ports, but the BSAP enable and keep-alive tags
                // below cover only the first two.
                Serial.BSAP_Timeout[0] = toShort(b);
                break;
            }
            case Tag_P2_BSAP_Timeout:
            {
                Serial.BSAP_Timeout[1] = toShort(b);
                break;
            }
            case Tag_P3_BSAP_Timeout:
            {
                Serial.BSAP_Timeout[2] = toShort(b);
                break;
            }
            case Tag_P1_BSAP_Enable:
            {
                Serial.BSAP_Enable[0] = toBoolean(b);
                break;
            }
            case Tag_P2_BSAP_Enable:
            {
                Serial.BSAP_Enable[1] = toBoolean(b);
                break;
            }
            case Tag_P1_KeepAlive:
            {
                Serial.keepAlive[0] = toBoolean(b);
                break;
            }
            case Tag_P2_KeepAlive:
            {
                Serial.keepAlive[1] = toBoolean(b);
                break;
            }
            case Tag_Count:
            {   
                // The count is the first payload byte. endOfFile is set only when it equals
                // ConfigReader.tagCount; otherwise the record is reported as 0, just like a CRC
                // failure.
                ConfigReader.numTags = toChar(b);
                logger.trace("numTags = " + ConfigReader.numTags);
                logger.trace("tagCount = " + ConfigReader.tagCount);
                if (ConfigReader.numTags == ConfigReader.tagCount)
                {
                    ConfigReader.endOfFile = true;
                }
                else
                {
                   return 0;    
                }
                break;
            }
        }
        
        return TagID;
    }
    
    /**
     * Decodes the payload between the tag byte and the CRC using the platform default charset.
     */
    public static String toString(byte[] b)
    {
       return new String(Arrays.copyOfRange(b, 1, b.length - 2));
    }

    /**
     * Returns the payload alone, and callers take element 0 for one-byte settings; an empty
     * payload makes that index throw.
     */
    public static byte[] toByte(byte[] b)
    {
       return Arrays.copyOfRange(b, 1, b.length - 2);
    }

    public static char toChar(byte[] b)
    {
       return (char)b[1];
    }
    
    /**
     * Reads the first two payload bytes little-endian as a signed 16-bit value, so E8 03 gives
     * 1000 and FF FF gives -1. Extra payload bytes are ignored, and fewer than two throw
     * BufferUnderflowException.
     */
    public static int toShort(byte[] b)
    {
       ByteBuffer wrapped = ByteBuffer.wrap(Arrays.copyOfRange(b, 1, b.length - 2));
       wrapped.order(ByteOrder.LITTLE_ENDIAN);
       return wrapped.getShort();
    } 

    /**
     * Reads the first four payload bytes little-endian as a signed int, ignoring any bytes after
     * them.
     */
    public static int toInteger(byte[] b)
    {
       ByteBuffer wrapped = ByteBuffer.wrap(Arrays.copyOfRange(b, 1, b.length - 2));
       wrapped.order(ByteOrder.LITTLE_ENDIAN);
       return wrapped.getInt();
    } 

    /**
     * Only a first payload byte of exactly 1 is true; 0, 2 and every other value are false.
     */
    public static boolean toBoolean(byte[] b)
    {
         return (b[1] == 1);
    } 
    
    /**
     * Reads 256 little-endian shorts, one per address slot, and sign-extends each into an int; the
     * payload must hold at least 512 bytes.
     */
    public static int[] toIntArray(byte[] b)
    {
        int[] a = new int[256];
        ByteBuffer wrapped = ByteBuffer.wrap(Arrays.copyOfRange(b, 1, b.length - 2));
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 256; i++)
        {
            a[i] = wrapped.getShort();
        }
        
        return a;
    }

    /**
     * Each of the 256 payload bytes is true only when it equals 1; byte order does not matter for
     * single bytes.
     */
    public static boolean[] toBooleanArray(byte[] b)
    {
        boolean[] a = new boolean[256];
        ByteBuffer wrapped = ByteBuffer.wrap(Arrays.copyOfRange(b, 1, b.length - 2));
        for (int i = 0; i < 256; i++)
        {
            a[i] = (wrapped.get() == 1);
        }
        
        return a;
    }

    /**
     * Every toBytes overload uses the same layout: tag byte, payload, then the CRC16 of those
     * bytes. The first copy into b covers only the tag and payload, which is what the CRC is
     * computed over. rewind and get(b) leave the position at the end of the payload, so the CRC is
     * written right after it and the second copy takes the whole record.
     */
    public static byte[] toBytes(int tagID, String s)
    {
        ByteBuffer bb = ByteBuffer.allocate(256);
       
        bb.clear(); 
        bb.put((byte)tagID);
        // String bytes use the platform default charset, and the tag, string and CRC must fit in
        // 256 bytes or put throws BufferOverflowException.
        bb.put(s.getBytes());
        
        byte[] b = new byte[bb.position()];
        
        bb.rewind();
        bb.get(b);

        CRC16 crc16 = new CRC16();
        crc16.update(b, 0, b.length);
        bb.put(crc16.getCrcBytes());

        b = new byte[bb.position()];
        bb.rewind();
        bb.get(b);

        return b;
    }

    /**
     * Writes only the low 16 bits of i, little-endian, so tag 0x09 with 500 gives 09 F4 01 before
     * the CRC.
     */
    public static byte[] toBytes(int tagID, int i)
    {
        ByteBuffer bb = ByteBuffer.allocate(256);
        bb.order(ByteOrder.LITTLE_ENDIAN);
       
        bb.clear(); 
        bb.put((byte)tagID);
        bb.putShort((short)i);
        
        byte[] b = new byte[bb.position()];
        
        bb.rewind();
        bb.get(b);

        CRC16 crc16 = new CRC16();
        crc16.update(b, 0, b.length);
        bb.put(crc16.getCrcBytes());

        b = new byte[bb.position()];
        bb.rewind();
        bb.get(b);

        return b;
    }

    /**
     * Encodes true as 1 and false as 0, the values toBoolean reads.
     */
    public static byte[] toBytes(int tagID, boolean v)
    {
        ByteBuffer bb = ByteBuffer.allocate(256);
        
        bb.clear(); 
        bb.put((byte)tagID);
        bb.put((byte)(v ? 1 : 0));
        
        byte[] b = new byte[bb.position()];
        
        bb.rewind();
        bb.get(b);

        CRC16 crc16 = new CRC16();
        crc16.update(b, 0, b.length);
        bb.put(crc16.getCrcBytes());

        b = new byte[bb.position()];
        bb.rewind();
        bb.get(b);

        return b;
    }

    /**
     * Writes the low 32 bits of i little-endian, so 4294967295L becomes FF FF FF FF, which the
     * ComMonitor cases in parse mask back to the same long.
     */
    public static byte[] toBytes(int tagID, long i)
    {
        ByteBuffer bb = ByteBuffer.allocate(256);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        
        bb.clear(); 
        bb.put((byte)tagID);
        bb.putInt((int)(i & 0x00FFFFFFFF));
        
        byte[] b = new byte[bb.position()];
        
        bb.rewind();
        bb.get(b);

        CRC16 crc16 = new CRC16();
        crc16.update(b, 0, b.length);
        bb.put(crc16.getCrcBytes());

        b = new byte[bb.position()];
        bb.rewind();
        bb.get(b);

        return b;
    }

    public static byte[] toBytes(int tagID, byte v)
    {
        ByteBuffer bb = ByteBuffer.allocate(256);
           
        bb.clear(); 
        bb.put((byte)tagID);
        bb.put(v);
            
        byte[] b = new byte[bb.position()];
            
        bb.rewind();
        bb.get(b);
    
        CRC16 crc16 = new CRC16();
        crc16.update(b, 0, b.length);
        bb.put(crc16.getCrcBytes());
    
        b = new byte[bb.position()];
        bb.rewind();
        bb.get(b);
    
        return b;
    }

    /**
     * v is written unchanged and must leave room in the 256-byte buffer for the tag byte and the
     * CRC.
     */
    public static byte[] toBytes(int tagID, byte[] v)
    {
        ByteBuffer bb = ByteBuffer.allocate(256);
           
        bb.clear(); 
        bb.put((byte)tagID);
        bb.put(v);
            
        byte[] b = new byte[bb.position()];
            
        bb.rewind();
        bb.get(b);
    
        CRC16 crc16 = new CRC16();
        crc16.update(b, 0, b.length);
        bb.put(crc16.getCrcBytes());
    
        b = new byte[bb.position()];
        bb.rewind();
        bb.get(b);
    
        return b;
    }

    /**
     * Each element is cut to 16 bits, so 256 elements give the 512-byte payload that toIntArray
     * reads, and the 1024-byte buffer leaves room for the tag and CRC.
     */
    public static byte[] toBytes(int tagID, int[] a)
    {
        ByteBuffer bb = ByteBuffer.allocate(1024);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        
        bb.clear(); 
        bb.put((byte)tagID);
        for (int i = 0; i < a.length; i++)
        {
           bb.putShort((short)a[i]);
        }
        
        byte[] b = new byte[bb.position()];
        
        bb.rewind();
        bb.get(b);

        CRC16 crc16 = new CRC16();
        crc16.update(b, 0, b.length);
        bb.put(crc16.getCrcBytes());

        b = new byte[bb.position()];
        bb.rewind();
        bb.get(b);

        return b;
    }
    /**
     * Writes one byte per flag, 1 or 0, which is the layout toBooleanArray reads; the
     * little-endian setting has no effect on single bytes.
     */
    public static byte[] toBytes(int tagID, boolean[] a)
    {
        ByteBuffer bb = ByteBuffer.allocate(1024);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        
        bb.clear(); 
        bb.put((byte)tagID);
        for (int i = 0; i < a.length; i++)
        {
           bb.put((byte)(a[i] ? 1 : 0));
        }
    
        byte[] b = new byte[bb.position()];
        
        bb.rewind();
        bb.get(b);

        CRC16 crc16 = new CRC16();
        crc16.update(b, 0, b.length);
        bb.put(crc16.getCrcBytes());

        b = new byte[bb.position()];
        bb.rewind();
        bb.get(b);

        return b;
    }
    /**
     * Only the low 8 bits of the char are written.
     */
    public static byte[] toBytes(int tagID, char a)
    {
        ByteBuffer bb = ByteBuffer.allocate(256);
        
        bb.clear(); 
        bb.put((byte)tagID);
        bb.put((byte)a);
        
        byte[] b = new byte[bb.position()];
        
        bb.rewind();
        bb.get(b);

        CRC16 crc16 = new CRC16();
        crc16.update(b, 0, b.length);
        bb.put(crc16.getCrcBytes());

        b = new byte[bb.position()];
        bb.rewind();
        bb.get(b);

        return b;
    }

    /**
     * Builds a record from slot rule of port: a register-type byte, then the start and end
     * registers as little-endian 16-bit values. parseRule reads these five payload bytes back in
     * the same order. The parameter rule hides the static counter array of the same name.
     */
    public static byte[] wpRule(int tagID, int port, int rule)
    {
        ByteBuffer bb = ByteBuffer.allocate(256);
        bb.order(ByteOrder.LITTLE_ENDIAN);
           
        bb.clear(); 
        bb.put((byte)tagID);
        bb.put((byte)WriteProtect.regtype[port][rule]);
        bb.putShort((short)WriteProtect.startreg[port][rule]);
        bb.putShort((short)WriteProtect.endreg[port][rule]);
            
        byte[] b = new byte[bb.position()];
            
        bb.rewind();
        bb.get(b);
    
        CRC16 crc16 = new CRC16();
        crc16.update(b, 0, b.length);
        bb.put(crc16.getCrcBytes());
    
        b = new byte[bb.position()];
        bb.rewind();
        bb.get(b);
    
        return b;
    }

    /**
     * Fills one rule slot and marks it in use in enableexception; the payload needs at least five
     * bytes. Registers are masked to 0 to 65535, so payload 03 01 00 0A 00 gives type 3, start 1
     * and end 10, and register bytes FF FF give 65535 rather than -1.
     */
    public static void parseRule(byte[] b, int port, int rule)
    {
        ByteBuffer wrapped = ByteBuffer.wrap(Arrays.copyOfRange(b, 1, b.length - 2));
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        WriteProtect.enableexception[port][rule] = true;
        WriteProtect.regtype[port][rule] = wrapped.get();
        WriteProtect.startreg[port][rule] = 0x00FFFF & wrapped.getShort();
        WriteProtect.endreg[port][rule] = 0x00FFFF & wrapped.getShort();
    }
}
