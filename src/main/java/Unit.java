/*
 * Holds one game unit's fixed stats and its per-instance state. load reads a unit type's stats and
 * takes a sprite template and a name from tables passed in. copy builds a fresh instance of that
 * type with its own sprite copy. save writes only the per-instance fields, and loadState reads
 * them back in the same order on top of a copy of the type found under the saved sprite type, so
 * the two must be changed together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Unit {
    String name;

    boolean acted;
    byte rangeMax, rangeMin, ammo, ammoMax, influence;
    short moveMax, movePoints, hp, hpMax, attack, defense, accuracy, dexterity, critical, money, nameId;
    byte flagBits;
    /**
     * Bit flags for this instance; copy sets one of two high bits, chosen by the sprite's tile
     * flags.
     */
    int flags;
    Cursor sprite;

    public final void save(DataOutputStream stream) throws IOException {
        // Only the type and the instance id get the two-byte form; extraHeight and the tile
        // position must fit a single byte.
        if (sprite.type > 127) {
            // A value above 127 is written as a short with its top bit set. For example, type 300
            // becomes 0x812C, whose first byte has bit 128 set, which loadState uses to tell the
            // two forms apart.
            stream.writeShort(sprite.type | 32768);
        } else {
            stream.writeByte(sprite.type);
        }
        stream.writeShort(hp);
        stream.writeInt(flags);
        stream.writeBoolean(acted);
        if (sprite.instanceId > 127) {
            stream.writeShort(sprite.instanceId | 32768);
        } else {
            stream.writeByte(sprite.instanceId);
        }
        stream.writeByte(sprite.extraHeight);
        stream.writeByte(sprite.originX);
        stream.writeByte(sprite.originY);
    }

    public static Unit loadState(DataInputStream stream, Hashtable templates) throws IOException {
        short type = (short) stream.readByte();
        // readByte sign-extends, but bit 7 still marks the two-byte form. For bytes 0x81 and 0x2C,
        // the shift and OR give ...812C, and masking with 32767 leaves 300.
        if ((type & 128) == 128) type = (short) ((((type << 8) | (stream.readByte() & 255)) & 32767));
        System.out.println("Loading unit id=" + type);
        // Here templates maps type ids to Unit types. An id that is missing gives null, and
        // calling copy on it throws NullPointerException.
        Unit unit = ((Unit) templates.get(new Short(type))).copy();
        unit.hp = stream.readShort();
        unit.flags = stream.readInt();
        unit.acted = stream.readBoolean();
        short instanceId = (short) stream.readByte();
        if ((instanceId & 128) == 128) instanceId = (short) ((((instanceId << 8) | (stream.readByte() & 255)) & 32767));
        unit.sprite.instanceId = instanceId;
        unit.sprite.extraHeight = stream.readByte();
        unit.sprite.originX = (short) stream.readByte();
        unit.sprite.originY = (short) stream.readByte();
        return unit;
    }

    static Unit load(DataInputStream stream, Hashtable templates, String[] strings) throws IOException {
        Unit unit = new Unit();
        // Here templates maps ids to Cursor sprites, and the Cursor is shared by reference; copy
        // gives each instance its own sprite.
        unit.sprite = (Cursor) templates.get(new Short(stream.readShort()));
        unit.nameId = stream.readShort();
        // Unit names sit in the string table starting at index 178 plus nameId.
        unit.name = strings[178 + unit.nameId];
        unit.hpMax = stream.readShort();
        unit.attack = stream.readShort();
        unit.defense = stream.readShort();
        unit.dexterity = stream.readShort();
        unit.critical = stream.readShort();
        unit.accuracy = stream.readShort();
        unit.moveMax = stream.readShort();
        unit.ammoMax = stream.readByte();
        unit.rangeMin = stream.readByte();
        unit.rangeMax = stream.readByte();
        unit.influence = stream.readByte();
        unit.money = stream.readShort();
        // The two lowest bits of flagBits are always set, whatever the stream holds.
        unit.flagBits = (byte) (stream.readByte() | 3);
        System.out.println(
                "unit.nameId=" + unit.nameId + 
		", unit.name=" + unit.name + 
	        ", unit.hpMax=" + unit.hpMax +
	        ", unit.attk=" + unit.attack +
	        ", unit.def=" + unit.defense +
	        ", unit.dex=" + unit.dexterity +
	        ", unit.critical=" + unit.critical +
	        ", unit.accuracy=" + unit.accuracy +
	        ", unit.moveMax=" + unit.moveMax +
	        ", unit.ammoMax=" + unit.ammoMax +
	        ", unit.rangeMin=" + unit.rangeMin +
	        ", unit.rangeMax=" + unit.rangeMax +
	        ", unit.influence=" + unit.influence +
	        ", unit.money=" + unit.money);
        return unit;
    }

    public final Unit copy() {
        Unit unit = new Unit();
        unit.sprite = (Cursor) this.sprite.copy();
        // Chooses one of two flags bits from the type's flags; the copy starts with flags 0, so
        // this bit is its only flag. hp, acted and ammo are not copied.
        if ((unit.sprite.tileFlags & 134217728) != 0) {
            unit.flags |= 1073741824;
        } else {
            unit.flags |= 536870912;
        }
        unit.nameId = this.nameId;
        unit.name = this.name;
        unit.hpMax = this.hpMax;
        unit.attack = this.attack;
        unit.defense = this.defense;
        unit.dexterity = this.dexterity;
        unit.critical = this.critical;
        unit.accuracy = this.accuracy;
        unit.ammoMax = this.ammoMax;
        unit.moveMax = this.moveMax;
        unit.movePoints = this.movePoints;
        unit.rangeMin = this.rangeMin;
        unit.rangeMax = this.rangeMax;
        unit.influence = this.influence;
        unit.money = this.money;
        unit.flagBits = this.flagBits;
        return unit;
    }
}
