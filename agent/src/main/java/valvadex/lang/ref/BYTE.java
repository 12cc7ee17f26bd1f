/*
 * Lets a callee update a byte the caller keeps.
 */
package valvadex.lang.ref;

/** A mutable byte passed by reference (e.g. a crc that several calls update). */
public class BYTE {
	public byte value;
}
