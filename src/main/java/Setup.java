import javax.microedition.midlet.MIDlet;

/**
 * Copies the application properties the game reads as strings into UiUtils.strings.
 */
public final class Setup
{
    private static final String[] PROPERTIES = { "WAP_URL", "OS_URL", "SMS_NUM", "SCRIPT" };

    public static void init(MIDlet midlet)
    {
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            String value = midlet.getAppProperty(PROPERTIES[i]);
            if (value != null)
                UiUtils.strings.put(PROPERTIES[i], value);
        }
    }
}
