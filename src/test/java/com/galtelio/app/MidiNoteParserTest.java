package com.galtelio.app;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MidiNoteParserTest {

    private final MidiNoteParser parser = new MidiNoteParser();
    private final List<String> notes = new ArrayList<>();

    private List<String> feed(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        notes.clear();
        parser.feed(b, 0, b.length, 7, (n, v, on, t) -> notes.add(n + (on ? "+" : "-") + v));
        return new ArrayList<>(notes);
    }

    @Test
    public void statusRules() {
        // running status; note-on 0 and note-off are releases
        assertEquals(List.of("60+64", "60-0", "62+1"), feed(0x90, 60, 64, 60, 0, 62, 1));
        assertEquals(List.of("62-0"), feed(0x81, 62, 30));
        // SysEx over several packets swallows data, and clears running status
        assertEquals(List.of("60+64"), feed(0x90, 60, 64, 0xF0, 60, 64));
        assertEquals(List.of(), feed(62, 5, 0xF7, 60, 64));
        assertEquals(List.of("60+64"), feed(0x90, 60, 64));
        // real-time bytes inside a message change nothing
        assertEquals(List.of("61+5"), feed(0x90, 0xF8, 61, 0xFE, 5));
        // a status byte mid-message drops the partial one
        assertEquals(List.of("63+9"), feed(0x90, 60, 0x90, 63, 9));
        // system common: its data ends it, no running status after it
        assertEquals(List.of(), feed(0xF2, 60, 64, 60, 64));
        assertEquals(List.of(), feed(0xF1, 60, 60, 64));
        // program change and channel pressure take one data byte each
        assertEquals(List.of(), feed(0xC0, 60, 64, 0xD0, 60));
        // other two-byte messages are read whole and ignored, running status too
        assertEquals(List.of("60+64", "61+2"), feed(0x90, 60, 64, 0xB0, 64, 127, 65, 1, 0x90, 61, 2));
    }
}
