package de.alravik.smart.ts3am;

/**
 * Customized Tag class with string property
 */

public class MyTag
{
    String name;

    public MyTag()
    {
        // Callers must allow for a null name here.
        name = null;
    }

    public MyTag(String tagName)
    {
        name = tagName;
    }
}
