/**
 * Packs sixteen flags into one short: getBit shifts right by index and tests the low bit, while
 * setBit clears that bit when value is 0 and otherwise ORs in value shifted left.
 */
public class BitFlags16
{
  private short bits = 0;

  public boolean getBit(int index)
  {
    if ((this.bits >> index & 0x1) == 0) {
      return false;
    }
    return true;
  }

  public void setBit(int index, int value)
  {
    int i;
    if (value == 0)
    {
      i = value | 0xFFFE;
      i = ~i;
      i <<= index;
      i = ~i;
      this.bits = ((short)(this.bits & i));
    }
    else
    {
      this.bits = ((short)(value << index | this.bits));
    }
  }

  public String toString() {
    return new StringBuffer().append("currentBit:").append(this.bits).toString();
  }
}
