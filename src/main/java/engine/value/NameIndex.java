package engine.value;

import engine.AnimationException;
import util.Utils;

public final class NameIndex {
  public  final String name;
  private       int[]    nameHashes;
  private       int[]    memberIndices;

  /**
   * Matches by hash only and returns the member's position in the original list. Throws code 4 if
   * the member is missing.
   */
  public final int indexOf(String nameValue) {
    int searchHash = nameValue.hashCode();
    int[] hashes = this.nameHashes;
    int bot = 0;
    int top = hashes.length - 1;
    while (top >= bot) {
      int mid = bot + ((top - bot) >> 1);
      int midHash = hashes[mid];
      if (searchHash == midHash) {
        return this.memberIndices[mid];
      }
      else if (searchHash > midHash) {
        bot = mid + 1;
      }
      else {
        top = mid - 1;
      }
    }
    throw new AnimationException(
        4,
        "Don't find member: " + nameValue);
  }

  public NameIndex(String name, String list) {
    String[] items =
        Utils.split(list, list.indexOf(" ") >= 0 ? ", " : ",");
    this.nameHashes = new int[items.length];
    this.memberIndices = new int[items.length];

    for (int i = 0; i < items.length; i++) {
      String member = items[i].trim();
      this.nameHashes[i] = member.hashCode();
      this.memberIndices[i] = i;
    }

    int count = items.length;
    // Sorts the hashes ascending, carrying their original positions along, so indexOf can bisect.
    for (int i = 0; i < count - 1; ++i) {
      for (int j = i + 1; j < count; ++j) {
        if (this.nameHashes[i] > this.nameHashes[j]) {
          int temp = this.nameHashes[i];
          this.nameHashes[i] = this.nameHashes[j];
          this.nameHashes[j] = temp;
          int index = this.memberIndices[i];
          this.memberIndices[i] = this.memberIndices[j];
          this.memberIndices[j] = index;
        }
      }
    }
    this.name = name;
  }

  @Override
  public final boolean equals(Object obj) {
    // Casts the argument to String, so this matches a String name rather than another NameIndex.
    return this.name.equals((String) obj);
  }

}
