package unnamed;

import java.nio.ByteBuffer;

/** Method calls and their result envelopes as encoded messages. */
public interface EnvelopeCodec {
    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message);

    ByteBuffer encodeDetailedErrorEnvelope(String code, String message, Object details);

    ByteBuffer encodeMethodCall(Holder call);

    Holder decodeMethodCall(ByteBuffer message);

    Object decodeEnvelope(ByteBuffer envelope);
}
