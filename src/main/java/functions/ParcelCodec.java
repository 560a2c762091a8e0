package functions;

/** Writes a request into, or reads a reply from, the parcel it is given. */
public interface ParcelCodec {
    Object invoke(Object parcel);
}
