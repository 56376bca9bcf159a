package unnamed;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Answers every external entity (such as the DTD of a model file) with an empty document, so
 * reading a model never touches the network.
 */
public class XmlEntityResolver implements EntityResolver {
    public InputSource resolveEntity(String publicId, String systemId) {
        // Each call gets a new empty reader, since a parser consumes the one it is given.
        return new InputSource(new StringReader(""));
    }
}
