/*
 * Reads "name: value" lines into case-insensitive Attributes, keeping each distinct value once
 * under its lower-cased name. dn lines, blank lines, lines starting with # or ! and lines without
 * a usable colon are skipped.
 */
package com.meltatra.im.server.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class RenegadeLDIF {
	private Attributes _attrs = new BasicAttributes(true);

	private void load(InputStream is) throws IOException {
		HashMap attrs = new HashMap();
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(is, "UTF-8"));
		String line = null;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.equals("") || line.startsWith("#") || line.startsWith("!")) {
				continue;
			}
			int colon = line.indexOf(':');
			// A colon at the start or as the last character leaves an empty name or value, so the
			// line is ignored.
			if (colon <= 0 || colon >= (line.length() - 1)) {
				continue;
			}
			String attr = line.substring(0, colon).trim().toLowerCase();
			if (attr.equals("dn")) { // skip dn
				continue;
			}
			String value = line.substring(colon + 1).trim();
			// Matching outer quotes are stripped repeatedly while more than two characters remain:
			// ""x"" becomes "x" and then x, while "" is kept.
			while (value.length() > 2 && value.startsWith("\"")
					&& value.endsWith("\"")) {
				value = value.substring(1);
				value = value.substring(0, value.length() - 1);
			}
			// attrs maps each name to the Attribute already placed in _attrs, so later values are
			// added to that same object.
			Attribute attribute = (Attribute) attrs.get(attr);
			if (attribute == null) {
				attribute = new BasicAttribute(attr);
				attrs.put(attr, attribute);
				_attrs.put(attribute);
			}
			if (attribute.contains(value) == false) {
				attribute.add(value);
			}
		}
		reader.close();
	}

	public Attributes attributes() {
		return _attrs;
	}

	public RenegadeLDIF(InputStream is) throws IOException {
		load(is);
	}

	public static void main(String[] arg) {
		try {
			RenegadeLDIF ldif = new RenegadeLDIF(new FileInputStream(arg[0]));
			System.out.println(ldif.attributes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
