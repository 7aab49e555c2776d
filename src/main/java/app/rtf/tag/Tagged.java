package app.rtf.tag;

/** A record that names its kind by a four-character tag. */
interface Tagged {
    int getTag();
}
