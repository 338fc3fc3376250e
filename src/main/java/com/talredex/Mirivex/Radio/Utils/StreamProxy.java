package com.talredex.Mirivex.Radio.Utils;

/**
 * Local relay of a radio stream. PlaybackService only declares a field of this type and streams
 * without it, so it has no members.
 */
public class StreamProxy {
}
