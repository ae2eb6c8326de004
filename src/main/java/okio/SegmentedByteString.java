/*
 * Immutable byte string that reuses a buffer's segment arrays instead of copying them. The
 * constructor stores each array along with a directory. The first half of the directory holds
 * cumulative end offsets, and the second half holds each segment's start position inside its
 * array. getByte and rangeEquals find a segment by binary search on the first half, and hashing,
 * export and write walk the segments in order. Encoding, digests, substring and toString first
 * copy everything into a flat ByteString.
 */
package okio;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  final transient byte[][] segments;
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null);
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += s.limit - s.pos;
      segmentCount++;
    }

    // Now walk through the buffer again to assign segments and build the directory.
    this.segments = new byte[segmentCount][];
    // Example: three segments with 4, 6 and 2 readable bytes, starting at array positions 0, 2 and
    // 0, with byteCount 12, give the directory [4, 10, 12, 0, 2, 0].
    this.directory = new int[segmentCount * 2];
    offset = 0;
    int segmentIndex = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentIndex] = s.data;
      offset += s.limit - s.pos;
      // Despite sharing more bytes, only report having up to byteCount.
      directory[segmentIndex] = Math.min(offset, byteCount);
      directory[segments.length + segmentIndex] = s.pos;
      s.shared = true;
      segmentIndex++;
    }
  }

  @Override public String base64() {
    return toByteString().base64();
  }

  @Override public boolean equals(Object o) {
    return o == this
        || o instanceof ByteString && ((ByteString) o).size() == size()
        && rangeEquals(0, (ByteString) o, 0, size());
  }

  @Override public int hashCode() {
    // The result is cached in hashCode, and 0 means not yet computed, so a string whose hash is
    // really 0 is recomputed on every call.
    int result = hashCode;
    if (result != 0) return result;

    result = 1;
    for (int s = 0, i = 0, segmentCount = segments.length; s < segmentCount; i = directory[s], s++) {
      byte[] segment = segments[s];
      int segmentOffset = directory[segmentCount + s];
      // i is the logical start of segment s, so directory[s] - i is that segment's byte count.
      int segmentSize = directory[s] - i;

      for (int j = segmentOffset, limit = segmentOffset + segmentSize; j < limit; j++) {
        result = 31 * result + segment[j];
      }
    }
    return hashCode = result;
  }

  @Override public byte getByte(int pos) {
    // The last cumulative offset is the size, so pos must lie between 0 and size - 1.
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
    int segmentPos = directory[segments.length + segment];
    // With the example directory, pos 5 finds segment 1, with logical offset 4 and array start 2,
    // so it reads index 5 - 4 + 2 = 3.
    return segments[segment][pos - segmentOffset + segmentPos];
  }

  @Override public String hex() {
    return toByteString().hex();
  }

  @Override public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // Returns false when the requested range runs past the end of this string.
    if (offset < 0 || offset > size() - byteCount) return false;

    // Go segment-by-segment through this segmented byte string, pulling out byte arrays to compare
    // to the other byte string's byte arrays.
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      // This is directory[s] - offset, the bytes left in this segment from offset, capped at the
      // bytes still to compare.
      int segmentSize = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);
      // Turns the logical offset into an index inside the segment's array.
      int segmentPos = directory[segments.length + s] + offset - segmentOffset;
      if (!other.rangeEquals(otherOffset, segments[s], segmentPos, segmentSize)) return false;

      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
    }

    return true;
  }

  @Override public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    // Go segment-by-segment through this segmented byte string, pulling out byte arrays to compare
    // to the other byte string's byte arrays.
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      int segmentSize = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);
      int segmentPos = directory[segments.length + s] + offset - segmentOffset;
      if (!Util.arrayRangeEquals(segments[s], segmentPos, other, otherOffset, segmentSize)) {
        return false;
      }

      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
    }

    return true;
  }

  @Override public ByteString md5() {
    return toByteString().md5();
  }

  @Override public ByteString sha1() {
    return toByteString().sha1();
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public ByteString sha256() {
    return toByteString().sha256();
  }

  @Override public String toString() {
    return toByteString().toString();
  }

  @Override public byte[] toByteArray() {
    // Each segment copies its slice, starting at its array position, into result at logical offset
    // i.
    byte[] result = new byte[directory[segments.length - 1]];
    for (int s = 0, i = 0, segmentCount = segments.length; s < segmentCount; i = directory[s], s++) {
      int segmentOffset = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      System.arraycopy(segments[s], segmentOffset, result, i, nextSegmentOffset - i);
    }
    return result;
  }

  @Override public String utf8() {
    return toByteString().utf8();
  }

  @Override void write(Buffer buffer) {
    for (int s = 0, i = 0, segmentCount = segments.length; s < segmentCount; i = directory[s], s++) {
      int segmentOffset = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      // The new segment wraps the same array with shared set to true and owner set to false, so no
      // bytes are copied; its limit is the start position plus this segment's length.
      Segment segment = new Segment(segments[s], segmentOffset, segmentOffset + nextSegmentOffset - i, true, false);
      if (buffer.head == null) {
        // An empty buffer gets a one-segment circular list. Otherwise the segment is pushed after
        // head.prev, which appends it at the tail.
        buffer.head = segment.next = segment.prev = segment;
      } else {
        buffer.head.prev.push(segment);
      }
    }
    buffer.size += size();
  }

  /** Returns the index of the segment that contains the byte at {@code pos}. */
  private int segmentIndex(int pos) {
    // Searching for pos + 1 finds the first end offset greater than pos. With [4, 10, 12], pos 3
    // hits 4 exactly at index 0, while pos 4 misses with insertion point 1, and ~i gives segment
    // 1.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  private ByteString toByteString() {
    return new ByteString(toByteArray());
  }

  /**
   * Serialization writes a flat ByteString in place of this object, because segments and directory
   * are transient.
   */
  private Object writeReplace() {
    return toByteString();
  }
}
