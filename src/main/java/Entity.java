/**
 * A list item of Session's lists: an icon (sprite id) followed by a label.
 */
public class Entity {
    public short id;
    public String name;
}
