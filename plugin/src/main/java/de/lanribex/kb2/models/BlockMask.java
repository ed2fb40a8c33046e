package de.lanribex.kb2.models;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.MaterialData;

/**
 * Matches materials listed in the mask, or, when inverse, every material not listed.
 */
public class BlockMask {

	private final boolean inverse;

	private final Set<MaterialData> blocks = new HashSet<MaterialData>();

	public BlockMask(boolean inverse) {
		this.inverse = inverse;
	}

	/**
	 * Parses comma-separated "id[:data]" entries with an optional leading "!"; for example
	 * "!1,2:5" gives an inverse mask of id 1 and id 2 with data 5. A bare "!" throws
	 * NumberFormatException.
	 */
	public BlockMask(String text) throws IllegalArgumentException,
			NumberFormatException {
		// Empty text gives a non-inverse mask with no entries, which matches nothing.
		if (text.isEmpty()) {
			this.inverse = false;
			return;
		}

		this.inverse = text.startsWith("!");
		final String actualText;

		if (this.inverse) {
			actualText = text.substring(1);
		} else {
			actualText = text;
		}

		for (String s : actualText.split(",")) {
			String[] subtokens = s.split(":");

			if (subtokens.length < 1) {
				throw new IllegalArgumentException("Invalid mask format.");
			}

			if (subtokens.length > 1) {
				this.blocks.add(new MaterialData(Material.getMaterial(Integer
						.parseInt(subtokens[0])), Byte
						.parseByte(subtokens[1])));
			} else {
				this.blocks.add(new MaterialData(Material
						.getMaterial(Integer.parseInt(subtokens[0]))));
			}
		}
	}

	/**
	 * Serializes the mask as comma-separated "id[:data]" entries, prefixed
	 * with "!" when the mask is inverted. A data value of 0 is omitted.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		if (this.inverse) {
			builder.append("!");
		}

		// Entry order follows HashSet iteration, not the parsed order; "1:0" comes back as "1".
		for (MaterialData data : this.blocks) {
			builder.append(data.getItemTypeId())
					.append(data.getData() != 0 ? ":"
							+ Byte.toString(data.getData()) : "").append(",");
		}

		// Guard keeps deleteCharAt from failing on an empty builder.
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}

		return builder.toString();
	}

	/**
	 * Returns the result of check if the specific MaterialData is inside this
	 * mask, inverted if the mask is inverse.
	 */
	private boolean contains(MaterialData materialInfo) {
		// Lookup relies on MaterialData equality, so an entry without data only matches data 0.
		boolean isIn = this.blocks.contains(materialInfo);

		if (this.inverse) {
			isIn = !isIn;
		}

		return isIn;
	}

	/**
	 * Checks if the block mask applies to the material info of the given item
	 * stack and returns the result of that query.
	 * 
	 * @param is
	 *            the item stack or null
	 * @return the result of the query, false if the item stack is null
	 */
	public boolean appliesTo(ItemStack is) {
		// Null gives false even for an inverse mask.
		if (is == null) {
			return false;
		}
		return this.contains(is.getData());
	}

	/**
	 * Checks if the block mask applies to the given material info and returns
	 * the result of that query.
	 * 
	 * @param materialInfo
	 *            the material information
	 * @return the result of the query
	 */
	public boolean appliesTo(MaterialData materialInfo) {
		return this.contains(materialInfo);
	}

	/**
	 * With several entries the pick is arbitrary; null when the mask is empty.
	 */
	public MaterialData getFirstMaterial() {
		return this.blocks.isEmpty() ? null : this.blocks.iterator().next();
	}
}
