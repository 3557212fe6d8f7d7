/**
 * Checksum of the score SMS text, appended to the message.
 */
public final class Checksum
{
    /**
     * @return four hex digits of a 16-bit rolling sum of the text
     */
    public static String compute(String text)
    {
        int sum = 0;
        for (int i = 0; i < text.length(); i++)
            sum = (sum * 31 + text.charAt(i)) & 0xFFFF;
        return Integer.toHexString(0x10000 | sum).substring(1);
    }
}
