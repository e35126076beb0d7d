/*
 * Reads a given number of records from a stream into SceneObject nodes. Each node is appended to
 * one of four linked lists on GameWorld, chosen by its kind byte. Every record starts with a short
 * that is thrown away. After it come sections whose tag bytes (kind, subKind, mode, mode2,
 * nameIndex, kind3) decide which fields follow, so the reads must stay in exactly this order to
 * match the byte layout. A record is linked only after all of it has been read.
 */
import java.io.DataInputStream;

public final class SceneObject {
   public SceneObject next;
   public byte kind;
   public byte subKind;
   public byte data;
   public short srcX;
   public short srcY;
   public short srcW;
   public short srcH;
   public byte flags;
   public byte extra;
   public byte mode;
   public int countA;
   public int valueA;
   public int countB;
   public int valueB;
   public byte mode2;
   public int offsetA;
   public int offsetB;
   public byte nameIndex;
   public String name;
   public byte kind3;
   public short posX;
   public byte alpha;
   public byte colorIndex;
   public byte frame;
   public byte speed;
   public byte layer;
   public boolean visible;
   public short dx;
   public short dy;
   public byte phase;

   /**
    * head must not be null. The walk goes to the tail on every call, so building a list of n nodes
    * takes about n²/2 steps.
    */
   private static final void appendNode(SceneObject head, SceneObject node) {
      SceneObject last;
      for(last = head; last.next != null; last = last.next) {
         ;
      }

      last.next = node;
   }

   public static final void readObjects(GameWorld world, short count, DataInputStream stream) {
      try {
         for(int i = 0; i < count; ++i) {
            SceneObject obj = new SceneObject();
            // This leading short is read only to move past it.
            stream.readShort();
            obj.kind = stream.readByte();
            // Kind 0 reads a single data byte. Kinds 1 and 2 read a subKind section. Kind 3 reads
            // the same section and then an extra byte. Any other kind reads nothing here.
            switch(obj.kind) {
            case 0:
               obj.data = stream.readByte();
               break;
            case 1:
            case 2:
               obj.subKind = stream.readByte();
               switch(obj.subKind) {
               case 0:
                  obj.data = stream.readByte();
                  break;
               case 1:
                  // subKind 1 stores a source rectangle as four shorts, followed by a flags byte,
                  // which makes 9 bytes in all.
                  obj.srcX = stream.readShort();
                  obj.srcY = stream.readShort();
                  obj.srcW = stream.readShort();
                  obj.srcH = stream.readShort();
                  obj.flags = stream.readByte();
               default:
                  break;
               }
               break;
            case 3:
               obj.subKind = stream.readByte();
               switch(obj.subKind) {
               case 0:
                  obj.data = stream.readByte();
                  break;
               case 1:
                  obj.srcX = stream.readShort();
                  obj.srcY = stream.readShort();
                  obj.srcW = stream.readShort();
                  obj.srcH = stream.readShort();
                  obj.flags = stream.readByte();
               }

               // The extra byte is read for kind 3 whatever its subKind is.
               obj.extra = stream.readByte();
            }

            // Mode 0 reads pair A, mode 1 reads pair B and mode 2 reads both, in that order. Each
            // pair is a signed byte followed by a short. Any other mode reads nothing.
            obj.mode = stream.readByte();
            switch(obj.mode) {
            case 0:
               obj.countA = stream.readByte();
               obj.valueA = stream.readShort();
               break;
            case 1:
               obj.countB = stream.readByte();
               obj.valueB = stream.readShort();
               break;
            case 2:
               obj.countA = stream.readByte();
               obj.valueA = stream.readShort();
               obj.countB = stream.readByte();
               obj.valueB = stream.readShort();
            }

            // mode2 follows the same pattern with single signed bytes, so each offset ranges from
            // -128 to 127.
            obj.mode2 = stream.readByte();
            switch(obj.mode2) {
            case 0:
               obj.offsetA = stream.readByte();
               break;
            case 1:
               obj.offsetB = stream.readByte();
               break;
            case 2:
               obj.offsetA = stream.readByte();
               obj.offsetB = stream.readByte();
            }

            obj.nameIndex = stream.readByte();
            // A nameIndex of -1 means no string follows, and name stays null. Otherwise readUTF
            // reads a two-byte length and then the modified UTF-8 bytes.
            if(obj.nameIndex != -1) {
               obj.name = stream.readUTF();
            }

            // kind3 0 reads a short, six bytes and a boolean. kind3 1 reads four bytes, and dx and
            // dy are sign-extended from bytes into shorts.
            obj.kind3 = stream.readByte();
            switch(obj.kind3) {
            case 0:
               obj.posX = stream.readShort();
               obj.alpha = stream.readByte();
               obj.colorIndex = stream.readByte();
               obj.frame = stream.readByte();
               obj.speed = stream.readByte();
               obj.layer = stream.readByte();
               obj.visible = stream.readBoolean();
               break;
            case 1:
               obj.frame = stream.readByte();
               obj.dx = stream.readByte();
               obj.dy = stream.readByte();
               obj.phase = stream.readByte();
            }

            // Kind 1 goes to actionEvents and kind 2 to triggerEvents. A record of any other
            // kind is read but never linked.
            switch(obj.kind) {
            // Kind 0 goes to actorEvents and kind 3 to itemUseEvents. The first node of a kind
            // becomes the head and later ones are added at the tail, so each list keeps the order
            // of the file.
            case 0:
               if(world.actorEvents == null) {
                  world.actorEvents = obj;
               } else {
                  appendNode(world.actorEvents, obj);
               }
               break;
            case 1:
               if(world.actionEvents == null) {
                  world.actionEvents = obj;
               } else {
                  appendNode(world.actionEvents, obj);
               }
               break;
            case 2:
               if(world.triggerEvents == null) {
                  world.triggerEvents = obj;
               } else {
                  appendNode(world.triggerEvents, obj);
               }
               break;
            case 3:
               if(world.itemUseEvents == null) {
                  world.itemUseEvents = obj;
               } else {
                  appendNode(world.itemUseEvents, obj);
               }
            }
         }
      } catch (Exception ex) {
         // Running out of data or any read failure ends the loop quietly. Records that were
         // already linked stay in the lists, and the record that was only partly read is dropped.
         ;
      }

   }
}
