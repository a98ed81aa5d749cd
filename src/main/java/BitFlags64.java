/**
 * Packs up to sixty-four flags into one long that can also be read or replaced whole; isPressed
 * tests bit index, setBit clears it for value 0 or ORs in value shifted left, and clear zeroes
 * every flag.
 */
public class BitFlags64
{
  private long bits;

  public BitFlags64()
  {
    this.bits = 0L;
  }

  public BitFlags64(long bits)
  {
    setBits(bits);
  }

  public void setBits(long bits) {
    this.bits = bits;
  }

  public long getBits()
  {
    return this.bits;
  }

  public boolean isPressed(int index)
  {
    if ((this.bits >> index & 1L) == 0L) {
      return false;
    }
    return true;
  }

  public void setBit(int index, int value)
  {
    long l;
    if (value == 0)
    {
      l = value | 0xFFFFFFFFFFFFFFFEL;
      l = ~l;
      l <<= index;
      this.bits &= ~l;
    }
    else
    {
      this.bits |= ((long) value << index);
    }
  }
  public void clear() { this.bits = 0L; }

  public String toString()
  {
    return new StringBuffer("currentBit:").append(this.bits).toString();
  }
}
