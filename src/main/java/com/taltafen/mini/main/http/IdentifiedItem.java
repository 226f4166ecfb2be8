/*
 * Gives each new instance an increasing id from a shared counter starting at 1000000000, and
 * writes or reads id then content in matching order.
 */
package com.taltafen.mini.main.http;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class IdentifiedItem {
	public static long nextId = 1000000000L;
	public long id = nextId ++;
	public String content;
	
	public void writeTo(ObjectOutputStream out) throws IOException {
		out.writeLong(id);
		out.writeUTF(content);
	}
	
	public void readFrom(ObjectInputStream in) throws IOException {
		id = in.readLong();
		content = in.readUTF();
	}
}
