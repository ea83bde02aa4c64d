// Stand-in for SQLCipher's net.sqlcipher.SQLException (native SQLCipher can't load here): the
// stand-in database turns Android's SQL exceptions into it and its subclasses.
package net.sqlcipher;

public class SQLException extends RuntimeException {

	public SQLException(String message, Throwable cause) {
		super(message, cause);
	}
}
