final class Checksum {
    // CRC-32 of the text's bytes (the sum of zip and PNG), added to the score message
    static long compute(String text) {
        byte[] data = text.getBytes();
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < data.length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return ~crc & 0xFFFFFFFFL;
    }
}
