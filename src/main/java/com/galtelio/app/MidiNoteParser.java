package com.galtelio.app;

/**
 * Bộ phân tích luồng byte MIDI → sự kiện nốt.
 *
 * RUNNING STATUS: byte trạng thái có thể bị BỎ qua cho các thông điệp kênh
 * kế tiếp. SysEx và system common xóa status hiệu lực; byte thời-gian-thực
 * bị bỏ qua.
 */
final class MidiNoteParser {

    /** Người nhận sự kiện nốt. */
    interface Sink {
        /**
         * @param note      0..127
         * @param velocity  0..127; với nốt nhả = 0
         * @param on        true = ấn, false = nhả (kể cả note-on vô lực)
         * @param timestamp mốc thời gian (nano) của bó byte
         */
        void onNote(int note, int velocity, boolean on, long timestamp);
    }

    private int status = 0;      // Running Status đang hiệu lực
    private int needed = 0;      // số byte dữ liệu của thông điệp hiện tại
    private int count = 0;       // byte dữ liệu đã đọc
    private int data1 = 0;       // data1 chờ ghép với data2
    private boolean sysex = false; // đang nuốt nội dung SysEx (nhiều gói liên tiếp)

    void reset() {
        status = 0; needed = 0; count = 0; sysex = false;
    }

    /** Duyệt cả bó byte một lượt; mọi nốt trong bó dùng chung một mốc thời gian. */
    void feed(byte[] msg, int offset, int len, long timestamp, Sink sink) {
        // Offset and length are clamped to the array, so bad bounds skip bytes instead of
        // throwing.
        final int end = Math.min(msg.length, offset + len);
        for (int i = Math.max(0, offset); i < end; i++) {
            final int b = msg[i] & 0xff;
            // Real-time bytes may sit between data bytes; skipping them keeps count and data1.
            if (b >= 0xf8) continue;               // thời-gian-thực: không ảnh hưởng dữ liệu
            if (b >= 0x80) {                       // byte trạng thái
                // Any status byte, even mid-message, discards a partly read message.
                count = 0;
                if (b == 0xf0) { sysex = true; status = 0; continue; }  // mở SysEx, nuốt tiếp
                if (b == 0xf7) { sysex = false; status = 0; continue; } // đóng SysEx
                sysex = false;
                if (b >= 0xf0) {                   // system common – không có Running Status
                    // F1 and F3 carry one data byte and F2 carries two. Others carry none, so
                    // their status is dropped.
                    needed = (b == 0xf1 || b == 0xf3) ? 1 : (b == 0xf2) ? 2 : 0;
                    status = needed > 0 ? b : 0;
                    continue;
                }
                status = b;                        // kênh: nhớ để Running Status
                final int k = b & 0xf0;
                needed = (k == 0xc0 || k == 0xd0) ? 1 : 2;
                continue;
            }
            if (sysex || status == 0) continue;    // dữ liệu lạc trong SysEx / không có status
            if (count == 0 && needed == 2) {       // data1 của nốt
                data1 = b;
                count = 1;
                continue;
            }
            count = 0;                             // gói đủ (kể cả CC/PB/aftertouch – bỏ qua)
            // System common has no running status, so its last data byte ends it.
            if (status >= 0xf0) { status = 0; continue; }  // system common đã xong
            if (needed == 1) continue;             // Program Change / Channel Pressure
            final int k = status & 0xf0;
            // Note-on with velocity 0 counts as a release, and note-off velocity and channel are
            // discarded. For example, 90 3C 40 3C 00 gives on(60, 64), then off(60, 0) via running
            // status.
            if (k == 0x90 && b > 0) sink.onNote(data1, b, true, timestamp);   // note-on
            else if (k == 0x80 || k == 0x90) sink.onNote(data1, 0, false, timestamp); // nhả
        }
    }
}
