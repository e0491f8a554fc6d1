/*
 * Converts the device settings held in the static fields of General, Serial, AddressBlocking,
 * WriteProtect and ComMonitor to and from a nested XML text, and checks them. get writes the
 * fields as elements, turning stored codes into words through the lookup tables; set(String) feeds
 * the XML to a SAX handler that calls set(String, String) once per leaf element with its dotted
 * path. Repeated port and rule groups carry no index, so set keeps running counters in the i_
 * fields and moves one on when the first element of a group arrives, which makes the element order
 * get produces part of the format. validate enforces limits, then sorts address tables and fills
 * the millisecond monitor timeouts, so it changes state as well as checking it.
 */
package com.velnedex.scadaswitch.ss20;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Config {

	private static final Logger logger = LogManager.getLogger(Config.class);

	/**
	 * Each table maps a stored code to its text by array position, so get writes parity code 2 as
	 * E and strfind turns E back into 2; reordering entries changes what stored codes mean.
	 */
	private static String[] parity = { "N", "O", "E" };
	private static String[] baud = { "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200" };
	private static String[] databit = { "7", "8" };
	private static String[] stopbit = { "1", "2" };
	private static String[] rtsEnable = { "RTS OFF", "RTS ON" };
	private static String[] regtype = { "HOLDING", "COIL" };
	private static String[] direction = { "REQUEST", "RESPONSE" };
	private static String[] msgtype = { "ALL", "ADDRESS" };
	private static String[] units = { "SECONDS", "MINUTES", "HOURS", "DAYS" };
	private static String[] andor = { "COM1", "COM2", "COM1orCOM2", "COM1andCOM2" };
	private static String[] toggle = { "DROP", "PULSE", "TOGGLE" };
	public static String[] port = { "COM0", "COM1", "COM2", "COM3", "COM4", "ETH", "INTERNAL" };

	/**
	 * Running positions used by set(String, String): current serial port, address port, rule
	 * within the current port (shared by address and write-protect rules), write-protect port and
	 * monitor port.
	 */
	private static int i_ser, i_addressx, i_rule, i_writeprotect, i_commonitor;

	private static String enable(boolean b) {
		if (b)
			return "YES";
		else
			return "NO";
	}

	private static boolean enable(String s) {
		// Only an exact YES gives true; NO and any other text give false. Callers pass the
		// upper-cased, trimmed value, so yes also counts.
		if (s.compareTo("YES") == 0)
			return true;
		else if (s.compareTo("NO") == 0)
			return false;
		return false;
	}

	/**
	 * Text as element content: the characters that XML reserves become entities, which the parser
	 * turns back.
	 */
	private static String text(String s) {
		// & is replaced first; done last, it would also rewrite the & of each &lt; and &gt; just
		// made, turning a<b into a&amp;lt;b instead of a&lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void setToDefault() {
		General.setToDefault();
		Serial.setToDefault();
		AddressBlocking.setToDefault();
		WriteProtect.setToDefault();
		ComMonitor.setToDefault();
	}

	/**
	 * Stored codes index the lookup tables directly, so a code outside a table's range throws
	 * ArrayIndexOutOfBoundsException here instead of writing an element.
	 */
	public static String get() {
		String s = "<config>\n";

		s += "\t<general>\n";
		// Only site-info and the address rule action are free text, so only they go through text()
		// for escaping.
		s += "\t\t<site-info>" + text(General.siteInfo) + "</site-info>\n";
		s += "\t\t<disable-rs485>" + enable(General.disableRs485) + "</disable-rs485>\n";
		s += "\t\t<enable-term>" + enable(General.enableTerm) + "</enable-term>\n";
		s += "\t\t<enable-bus>" + enable(General.enableBus) + "</enable-bus>\n";
		s += "\t</general>\n";

		s += "\t<serial>\n";
		// Three serial ports are written; the third carries the one shared timeout and lacks the
		// enable-BSAP, verifyCRC and keepalive elements the first two have.
		for (int i = 0; i < 3; i++) {
			s += "\t\t<port>\n";
			// baud comes first in each port because set(String, String) advances to the next
			// serial port when it reads a baud element.
			s += "\t\t\t<baud>" + baud[Serial.baudRate[i]] + "</baud>\n";
			s += "\t\t\t<parity>" + parity[Serial.parity[i]] + "</parity>\n";
			s += "\t\t\t<data>" + databit[Serial.dataBits[i]] + "</data>\n";
			s += "\t\t\t<stop>" + stopbit[Serial.stopBits[i]] + "</stop>\n";
			if (i == 2)
				s += "\t\t\t<timeout>" + Serial.timeout + "</timeout>\n";
			s += "\t\t\t<bytedelay>" + Serial.byteDelay[i] + "</bytedelay>\n";
			s += "\t\t\t<rts>" + rtsEnable[Serial.rtsKeying[i]] + "</rts>\n";
			s += "\t\t\t<keydelay>" + Serial.keyDelay[i] + "</keydelay>\n";
			if (i < 2)
				s += "\t\t\t<enable-BSAP>" + enable(Serial.BSAP_Enable[i]) + "</enable-BSAP>\n";
			s += "\t\t\t<BSAP-timeout>" + Serial.BSAP_Timeout[i] + "</BSAP-timeout>\n";
			if (i < 2)
				s += "\t\t\t<verifyCRC>" + enable(Serial.verify[i]) + "</verifyCRC>\n";
			if (i < 2)
				s += "\t\t\t<keepalive>" + enable(Serial.keepAlive[i]) + "</keepalive>\n";
			s += "\t\t\t<byteremove>" + enable(Serial.byteRemove[i]) + "</byteremove>\n";
			s += "\t\t</port>\n";
		}
		s += "\t</serial>\n";

		s += "\t<address>\n";
		for (int p = 0; p < 2; p++) {
			s += "\t\t<port>\n";
			// enable must lead each address port because reading it starts a fresh rule list for
			// the next port.
			s += "\t\t\t<enable>" + enable(AddressBlocking.enable[p]) + "</enable>\n";
			s += "\t\t\t<blockall>" + enable(AddressBlocking.blockAll[p]) + "</blockall>\n";

			// The rule count varies per port, unlike the six fixed write-protect rule slots below.
			int n = AddressBlocking.table[p].size();

			for (int i = 0; i < n; i++) {
				s += "\t\t\t<rule>\n";
				// in leads each rule because reading it appends a new rule that the following
				// elements fill.
				s += "\t\t\t\t<in>" + AddressBlocking.table[p].get(i).incoming + "</in>\n";
				s += "\t\t\t\t<act>" + text(AddressBlocking.table[p].get(i).action) + "</act>\n";
				s += "\t\t\t\t<out>" + AddressBlocking.table[p].get(i).outgoing + "</out>\n";
				s += "\t\t\t\t<broadcast>" + enable(AddressBlocking.table[p].get(i).broadcast) + "</broadcast>\n";
				s += "\t\t\t</rule>\n";
			}
			s += "\t\t</port>\n";
		}
		s += "\t</address>\n";

		s += "\t<writeprotect>\n";
		for (int p = 0; p < 2; p++) {
			s += "\t\t<port>\n";
			s += "\t\t\t<enable>" + enable(WriteProtect.wpenable[p]) + "</enable>\n";

			// All six rule slots are written, enabled or not, so reading back fills the same six
			// slots.
			for (int i = 0; i < 6; i++) {
				s += "\t\t\t<rule>\n";
				s += "\t\t\t\t<enable>" + enable(WriteProtect.enableexception[p][i]) + "</enable>\n";
				s += "\t\t\t\t<regtype>" + regtype[WriteProtect.regtype[p][i]] + "</regtype>\n";
				s += "\t\t\t\t<start>" + WriteProtect.startreg[p][i] + "</start>\n";
				s += "\t\t\t\t<end>" + WriteProtect.endreg[p][i] + "</end>\n";
				s += "\t\t\t</rule>\n";
			}
			s += "\t\t</port>\n";
		}
		s += "\t</writeprotect>\n";

		s += "\t<commonitor>\n";
		s += "\t\t<enable>" + enable(ComMonitor.enable) + "</enable>\n";

		for (int p = 0; p < 2; p++) {
			s += "\t\t<port>\n";
			// direction leads each monitor port because reading it moves to the next port.
			s += "\t\t\t\t<direction>" + direction[ComMonitor.direction[p]] + "</direction>\n";
			s += "\t\t\t\t<msgtype>" + msgtype[ComMonitor.msgtype[p]] + "</msgtype>\n";
			s += "\t\t\t\t<address>" + ComMonitor.monaddress[p] + "</address>\n";
			s += "\t\t\t\t<utimeout>" + ComMonitor.utimeout[p] + "</utimeout>\n";
			s += "\t\t\t\t<unit>" + units[ComMonitor.unit[p]] + "</unit>\n";
			// timeout is the millisecond value validate derives from utimeout and unit; it is
			// written and read back too.
			s += "\t\t\t\t<timeout>" + ComMonitor.timeout[p] + "</timeout>\n";
			s += "\t\t</port>\n";
		}

		s += "\t\t<andor>" + andor[ComMonitor.andor] + "</andor>\n";
		s += "\t\t<toggle>" + toggle[ComMonitor.toggle] + "</toggle>\n";
		s += "\t</commonitor>\n";

		s += "</config>\n";
		return s;
	}

	/**
	 * Parses a config document and applies each leaf value as it arrives. A parse error stops the
	 * parse and is thrown on, so that the caller can put its kept config back.
	 */
	public static void set(String xml) {

		// Reset before parsing so each document fills ports and rules from slot 0, even after an
		// earlier parse.
		i_ser = -1;
		i_addressx = -1;
		i_rule = -1;
		i_writeprotect = -1;
		i_commonitor = -1;

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// no external entities are needed to read a config
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			// UTF-8, the encoding the parser assumes for a document without a declaration.
			InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));

			// Keeps open element names on a stack; push records that no child has started since
			// the current element opened, which is how leaves are told apart from containers.
			DefaultHandler handler = new DefaultHandler() {
				boolean push;
				String value;
				Stack<String> stack = new Stack<String>();

				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {
					stack.push(qName);
					push = true;
					// Clearing value here drops the indentation text between a parent's tags, so
					// only a leaf's own text reaches set.
					value = "";
				}

				public void endElement(String uri, String localName, String qName) throws SAXException {
					// Only a leaf reaches set: for <port><baud>9600</baud></port>, the end of baud
					// still has push set and yields config.serial.port.baud with 9600, while the
					// end of port finds push cleared by baud's end.
					if (push && stack.peek().compareTo(qName) == 0) {
						String delimit = "";
						String name = "";
						// Stack iterates bottom to top, so the path runs from the root outwards,
						// e.g. config.address.port.rule.in.
						for (String s : stack) {
							name += delimit + s;
							delimit = ".";
						}
						Config.set(name, value);
					}
					stack.pop();
					push = false;
				}

				public void characters(char ch[], int start, int length) throws SAXException {
					// text of one element may arrive in several chunks
					value += new String(ch, start, length);
				}
			};
			saxParser.parse(is, handler);
		} catch (Exception e) {
			logger.trace(e);
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Exact, case-sensitive linear search returning the array position, e.g. strfind(baud, "9600")
	 * gives 3; unknown text throws, which set(String, String) catches and logs.
	 */
	private static int strfind(String[] s, String key) throws Exception {
		for (int n = 0; n < s.length; n++)
			if (s[n].compareTo(key) == 0)
				return n;
		throw new Exception("Can't convert " + key + " to a code");

	}

	/**
	 * Applies one leaf by its dotted path. Enumerations and YES/NO values are matched upper-cased
	 * and trimmed, while numbers and free text use the value as given. A path matching no branch
	 * is ignored, and any failure, such as an unknown word, a bad number or an index past an
	 * array's end, is logged and leaves that field unchanged.
	 */
	public static void set(String name, String value) {
		String v = value.toUpperCase().trim();
		try {
			if (name.compareTo("config.general.site-info") == 0) {
				// Site text keeps its case and is only trimmed.
				General.siteInfo = value.trim();
				return;
			} else if (name.compareTo("config.general.disable-rs485") == 0) {
				General.disableRs485 = enable(v);
				return;
			} else if (name.compareTo("config.general.enable-term") == 0) {
				General.enableTerm = enable(v);
				return;
			} else if (name.compareTo("config.general.enable-bus") == 0) {
				General.enableBus = enable(v);
				return;
			} else if (name.compareTo("config.serial.port.baud") == 0) {
				// Advancing before the lookup means a bad baud still moves to the next port, so
				// that port's other fields land in the right slot.
				i_ser++;
				Serial.baudRate[i_ser] = strfind(baud, v);
				return;
			} else if (name.compareTo("config.serial.port.parity") == 0) {
				Serial.parity[i_ser] = (byte) strfind(parity, v);
				return;
			} else if (name.compareTo("config.serial.port.data") == 0) {
				Serial.dataBits[i_ser] = (byte) strfind(databit, v);
				return;
			} else if (name.compareTo("config.serial.port.stop") == 0) {
				Serial.stopBits[i_ser] = (byte) strfind(stopbit, v);
				return;
			} else if (name.compareTo("config.serial.port.timeout") == 0) {
				// This sets the single shared timeout, not a per-port slot.
				Serial.timeout = Integer.parseInt(value);
				return;
			} else if (name.compareTo("config.serial.port.bytedelay") == 0) {
				Serial.byteDelay[i_ser] = Integer.parseInt(value);
				return;
			} else if (name.compareTo("config.serial.port.rts") == 0) {
				Serial.rtsKeying[i_ser] = (byte) strfind(rtsEnable, v);
				return;
			} else if (name.compareTo("config.serial.port.keydelay") == 0) {
				Serial.keyDelay[i_ser] = Integer.parseInt(value);
				return;
			} else if (name.compareTo("config.serial.port.enable-BSAP") == 0) {
				Serial.BSAP_Enable[i_ser] = enable(v);
				return;
			} else if (name.compareTo("config.serial.port.BSAP-timeout") == 0) {
				Serial.BSAP_Timeout[i_ser] = Integer.parseInt(value);
				return;
			} else if (name.compareTo("config.serial.port.verifyCRC") == 0) {
				Serial.verify[i_ser] = enable(v);
				return;
			} else if (name.compareTo("config.serial.port.keepalive") == 0) {
				Serial.keepAlive[i_ser] = enable(v);
				return;
			} else if (name.compareTo("config.serial.port.byteremove") == 0) {
				Serial.byteRemove[i_ser] = enable(v);
				return;
			} else if (name.compareTo("config.address.port.enable") == 0) {
				i_addressx++;
				i_rule = -1;
				// Replaces the port's rule list, so rules read now never mix with earlier ones,
				// and restarts the rule position for this port.
				AddressBlocking.table[i_addressx] = new ArrayList<Address>();
				AddressBlocking.enable[i_addressx] = enable(v);
				return;
			} else if (name.compareTo("config.address.port.blockall") == 0) {
				AddressBlocking.blockAll[i_addressx] = enable(v);
				return;
			} else if (name.compareTo("config.address.port.rule.in") == 0) {
				i_rule++;
				// The new rule is appended at position i_rule; the rule's other elements then fill
				// that same entry.
				AddressBlocking.table[i_addressx].add(new Address());
				AddressBlocking.table[i_addressx].get(i_rule).incoming = Integer.parseInt(value);
				return;
			} else if (name.compareTo("config.address.port.rule.act") == 0) {
				// The action is stored as given, without trimming or upper-casing.
				AddressBlocking.table[i_addressx].get(i_rule).action = value;
				return;
			} else if (name.compareTo("config.address.port.rule.out") == 0) {
				AddressBlocking.table[i_addressx].get(i_rule).outgoing = Integer.parseInt(value);
				return;
			} else if (name.compareTo("config.address.port.rule.broadcast") == 0) {
				AddressBlocking.table[i_addressx].get(i_rule).broadcast = enable(v);
				return;
			} else if (name.compareTo("config.writeprotect.port.enable") == 0) {
				i_writeprotect++;
				// i_rule is shared with address rules, so it is restarted for each write-protect
				// port too.
				i_rule = -1;
				WriteProtect.wpenable[i_writeprotect] = enable(v);
				return;
			} else if (name.compareTo("config.writeprotect.port.rule.enable") == 0) {
				i_rule++;
				// Rule enable leads each write-protect rule and selects its slot in the fixed rule
				// arrays.
				WriteProtect.enableexception[i_writeprotect][i_rule] = enable(v);
				return;
			} else if (name.compareTo("config.writeprotect.port.rule.regtype") == 0) {
				WriteProtect.regtype[i_writeprotect][i_rule] = strfind(regtype, v);
				return;
			} else if (name.compareTo("config.writeprotect.port.rule.start") == 0) {
				WriteProtect.startreg[i_writeprotect][i_rule] = Integer.parseInt(value);
				return;
			} else if (name.compareTo("config.writeprotect.port.rule.end") == 0) {
				WriteProtect.endreg[i_writeprotect][i_rule] = Integer.parseInt(value);
				return;
			} else if (name.compareTo("config.commonitor.enable") == 0) {
				ComMonitor.enable = enable(v);
				return;
			} else if (name.compareTo("config.commonitor.port.direction") == 0) {
				i_commonitor++;
				ComMonitor.direction[i_commonitor] = strfind(direction, v);
				return;
			} else if (name.compareTo("config.commonitor.port.msgtype") == 0) {
				ComMonitor.msgtype[i_commonitor] = strfind(msgtype, v);
				return;
			} else if (name.compareTo("config.commonitor.port.address") == 0) {
				ComMonitor.monaddress[i_commonitor] = Integer.parseInt(value);
				return;
			} else if (name.compareTo("config.commonitor.port.utimeout") == 0) {
				// Parsed as long, so the limit check and millisecond conversion in validate use
				// long arithmetic.
				ComMonitor.utimeout[i_commonitor] = Long.parseLong(value);
				return;
			} else if (name.compareTo("config.commonitor.port.unit") == 0) {
				ComMonitor.unit[i_commonitor] = strfind(units, v);
				return;
			} else if (name.compareTo("config.commonitor.port.timeout") == 0) {
				ComMonitor.timeout[i_commonitor] = Long.parseLong(value);
				return;
			} else if (name.compareTo("config.commonitor.andor") == 0) {
				// Matched on the raw value because the andor table holds mixed-case names such as
				// COM1orCOM2, which the upper-cased copy could never equal.
				ComMonitor.andor = strfind(andor, value);
				return;
			} else if (name.compareTo("config.commonitor.toggle") == 0) {
				ComMonitor.toggle = strfind(toggle, v);
				return;
			}
		} catch (Exception e) {
			logger.trace(e.getMessage() + " " + name + " " + value, e);
		}
	}

	/**
	 * Stops at the first problem, posting its message through StatusBar and returning false; on
	 * success it has also sorted each address table and recomputed both monitor timeouts when the
	 * monitor is enabled.
	 */
	public static boolean validate() {
		if (General.siteInfo.length() > 40) {
			StatusBar.set(1,"Site info must not be more than 40 characters");
			return false;
		}

		for (int p = 0; p < 2; p++) {
			// Rules are checked only on an enabled port and only when the rule itself is enabled;
			// equal start and end pass.
			if (WriteProtect.wpenable[p]) {
				for (int i = 0; i < 6; i++) {
					if (WriteProtect.enableexception[p][i] && WriteProtect.endreg[p][i] < WriteProtect.startreg[p][i]) {
						StatusBar.set(1,String.format("Write Protection error: End Register must be >= Start Register"));
						return false;
					}
				}
			}
		}

		Set<Integer> ruleSet = new HashSet<Integer>();

		for (int p = 0; p < 2; p++) {
			// Cleared per port, so the same incoming address may appear once on each port.
			ruleSet.clear();
			int n = AddressBlocking.table[p].size();
			for (int i = 0; i < n; i++) {
				int inaddress = AddressBlocking.table[p].get(i).incoming;
				int outaddress = AddressBlocking.table[p].get(i).outgoing;
				// Accepted range is -3 through 256 for both addresses.
				if (inaddress > 256 || inaddress < -3 || outaddress > 256 || outaddress < -3) {
					StatusBar.set(1,String.format("Address Translation error: Addresses must be between 0 and 256"));
					return false;
				}
				if (ruleSet.contains(inaddress)) {
					StatusBar.set(1,String.format("Address Translation error: Incoming address duplicated"));
					return false;
				} else
					ruleSet.add(inaddress);
			}
			// A port is sorted only after its rules pass, so a failure on port 1 returns with port
			// 0 already sorted.
			AddressBlocking.sort(p);
		}

		// Each cap keeps the millisecond timeout within int range: 2147483 s gives 2,147,483,000
		// ms, 35791 min gives 2,147,460,000, 596 h gives 2,145,600,000 and 24 days gives
		// 2,073,600,000, all below 2,147,483,647.
		if (ComMonitor.enable) {
			for (int i = 0; i < 2; i++) {
				// A unit code outside 0 to 3 matches no case and leaves timeout as it was.
				switch (ComMonitor.unit[i]) {
				case 0:
					if (ComMonitor.utimeout[i] > 2147483) {
						StatusBar.set(1,String.format(
								"Com Monitor error: Timeout cannot be greater than 2,147,483 Seconds (~24 days)"));
						return false;
					} else
						ComMonitor.timeout[i] = ComMonitor.utimeout[i] * 1000;
					break;
				case 1:
					if (ComMonitor.utimeout[i] > 35791) {
						StatusBar.set(1,
								String.format("Com Monitor error: Timeout cannot be greater than 35,791 Minutes (~24 Days)"));
						return false;
					} else
						ComMonitor.timeout[i] = ComMonitor.utimeout[i] * 60000;
					break;
				case 2:
					if (ComMonitor.utimeout[i] > 596) {
						StatusBar.set(1,String.format("Com Monitor error: Timeout cannot be greater than 596 hours (~24 Days"));
						return false;
					} else
						ComMonitor.timeout[i] = ComMonitor.utimeout[i] * 3600000;
					break;
				case 3:
					if (ComMonitor.utimeout[i] > 24) {
						StatusBar.set(1,String.format("Com Monitor error: Timeout cannot be greater than 24 days"));
						return false;
					} else
						ComMonitor.timeout[i] = ComMonitor.utimeout[i] * 86400000;
					break;
				}

			}
		}
		return true;
	}

}
