/**
 * A map cell's 16-bit attribute word: bit 6 flips its tiles horizontally, bit 7 vertically.
 */
public class Sprite
{
  private short bits;

  public Sprite(short bits)
  {
    this.bits = bits;
  }

  public boolean getPart(int index)
  {
    return (this.bits >> index & 0x1) != 0;
  }

  public void setPosition(int index, int value)
  {
    // A nonzero value is shifted in whole, so only value 1 sets just the one bit.
    if (value == 0)
      this.bits = (short)(this.bits & ~(1 << index));
    else
      this.bits = (short)(this.bits | value << index);
  }
}
