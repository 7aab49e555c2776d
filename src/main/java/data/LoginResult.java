package data;

/**
 * A binary record reader (TaggedString reads a length, then that many characters). The name is
 * not the sign-in result, which is app.auth.LoginResult.
 */
public interface LoginResult {
    int readInt();

    String readString(int length);
}
