package extractor;

/** Stand-in for the media library's ExtractorsFactory: makes fresh extractors. */
public interface ExtractorsFactory {
    Extractor[] createExtractors();
}
