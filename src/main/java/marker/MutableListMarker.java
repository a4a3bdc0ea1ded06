package marker;

public interface MutableListMarker {
}
