import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Unit {
    String name;

    boolean enabled;
    byte rangeMax, rangeMin, extraByte, ammoMax, influence;
    short moveMax, extraShort, level, hpMax, attack, defense, accuracy, dexterity, critical, money, nameId;
    byte flagBits;
    int flags;
    Cursor type;

    /**
     * IDs above 127 are written as a short with the top bit set; smaller ones fit one byte. E.g.
     * 300 becomes 0x812C.
     */
    public final void save(DataOutputStream stream) throws IOException {
        // Only typeId and iconId get the two-byte form; groupId, classId and tileIndex must fit a
        // single byte.
        if (type.type > 127) {
            stream.writeShort(type.type | 32768);
        } else {
            stream.writeByte(type.type);
        }
        stream.writeShort(level);
        stream.writeInt(flags);
        stream.writeBoolean(enabled);
        if (type.speedX > 127) {
            stream.writeShort(type.speedX | 32768);
        } else {
            stream.writeByte(type.speedX);
        }
        stream.writeByte(type.groupId);
        stream.writeByte(type.originX);
        stream.writeByte(type.originY);
    }

    public static Unit loadState(DataInputStream stream, Hashtable templates) throws IOException {
        short unitId = (short) stream.readByte();
        // A set top bit marks a two-byte ID; the next byte is joined and the marker bit removed,
        // e.g. 0x81,0x2C gives 300.
        if ((unitId & 128) == 128) unitId = (short) ((((unitId << 8) | (stream.readByte() & 255)) & 32767));
        System.out.println("Loading unit id=" + unitId);
        // Starts from the template so base stats come from the catalogue and only saved state is
        // overwritten.
        Unit unit = ((Unit) templates.get(new Short(unitId))).copy();
        unit.level = stream.readShort();
        unit.flags = stream.readInt();
        unit.enabled = stream.readBoolean();
        short iconId = (short) stream.readByte();
        if ((iconId & 128) == 128) iconId = (short) ((((iconId << 8) | (stream.readByte() & 255)) & 32767));
        unit.type.speedX = iconId;
        unit.type.groupId = stream.readByte();
        unit.type.originX = (short) stream.readByte();
        unit.type.originY = (short) stream.readByte();
        return unit;
    }

    static Unit load(DataInputStream stream, Hashtable templates, String[] strings) throws IOException {
        Unit unit = new Unit();
        unit.type = (Cursor) templates.get(new Short(stream.readShort()));
        unit.nameId = stream.readShort();
        // Unit names live from index 178 of the string table, so strings must hold at least 178 +
        // nameId + 1 entries.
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
        // The two lowest flag bits are always forced on for loaded units.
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
        unit.type = (Cursor) this.type.copy();
        // Chooses one of two flags bits from the type's flags; the copy starts with flags 0, so
        // this bit is its only flag. level, enabled and extraByte are not copied.
        if ((unit.type.spriteId & 134217728) != 0) {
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
        unit.extraShort = this.extraShort;
        unit.rangeMin = this.rangeMin;
        unit.rangeMax = this.rangeMax;
        unit.influence = this.influence;
        unit.money = this.money;
        unit.flagBits = this.flagBits;
        return unit;
    }
}
