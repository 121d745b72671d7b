// Stand-in for DataFixerUpper's Type (com.mojang.datafixers.types): a data type; only named here.
package com.mojang.datafixers.types;

public interface Type<A> {
}
