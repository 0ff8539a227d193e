package unnamed;

/** Answers a binary message; handed in by the caller. */
public interface MessageReply {}
