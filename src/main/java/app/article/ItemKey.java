/*
 * Identifies a list item by a type code, an index and an optional value, compared through matches.
 */
package app.article;

public class ItemKey
{
    public int type;
    public int index;
    public Object value;

    public ItemKey(int type)
    {
        this.type = type;
    }

    public boolean matches(ItemKey other)
    {
        // All three parts must agree; values compare with equals, and a null value matches only
        // another null.
        return (type == other.type) && (index == other.index) &&
                ((value == null && other.value == null) ||
                        ((value != null) && (value.equals(other.value))));
    }

    public ItemKey(int type, int index)
    {
        this.type = type;
        this.index = index;
    }

    public ItemKey(int type, Object value)
    {
        this.type = type;
        this.value = value;
    }

    public ItemKey(int type, int index, Object value)
    {
        this.type = type;
        this.index = index;
        this.value = value;
    }
}
