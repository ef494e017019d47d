/*
 * Describes icons as values and turns each into a fresh JavaFX node when one is requested. A
 * private constructor sets one source field: a font glyph, a flag-shaped text badge, a grid of
 * colour squares, a classpath image, a closed polygon, a dashed line, a rotated decoration shape,
 * an arc, or a wrapping NodeSource. buildNode checks these fields in a fixed order and hands off
 * to the matching create helper. The public size methods only pick the width, height and depth
 * passed to buildNode. The public static fields at the end are the ready-made icon set that
 * callers use.
 */
package com.solrirel.ui.components.icon;

import com.solrirel.SolriRelApplication;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.enums.Decoration;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.license4.ColorParser;
import com.solrirel.ui.license4.ColorParser.Style;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.StringProperty;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.TextAlignment;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material.Material;

public class SmartIcon {
  /**
   * Maps each supported glyph set to its Ikon enum class and the CSS font family that
   * createFontIcon applies, so a glyph renders in the font that holds it.
   */
  @Getter
  @AllArgsConstructor
  enum IconLibrary {
    FONT_AWESOME(FontAwesome.class, "FontAwesome", new IconSize(24, 18, 17)),
    FONT_AWESOME_SOLID(FontAwesomeSolid.class, "'Font Awesome 5 Free Solid'", new IconSize(24, 18, 17)),
    MATERIAL(Material.class, "'Material Icons Regular'", new IconSize(24, 18, 17));

    private Class<? extends Ikon> iconClass;
    private String fontFamily;
    private IconSize iconSize;

    /**
     * Walks values() in declaration order and returns the first library whose Ikon class the glyph
     * is an instance of. A glyph from any other set gets no library, and the exception thrown here
     * reaches every createFontIcon caller.
     */
    public static IconLibrary forIkon(Ikon ikon) {
      for (IconLibrary library : values()) {
        if (library.getIconClass().isInstance(ikon))
          return library;
      }
      throw new UnsupportedLicenseOperation();
    }
  }

  /**
   * Three integer sizes. The buildNode callers read width and height as the outer box and depth as
   * the font or text size.
   */
  @AllArgsConstructor
  @Getter
  static class IconSize {
    private int width;
    private int height;
    private int depth;
  }

  /**
   * Set only by the wrapping constructor. When present, buildNode uses it in place of every other
   * field.
   */
  private NodeSource nodeSource;
  private Ikon ikon;
  /**
   * Glyph colour given by an ofIkon overload. It is used by toLargeNode and toSizedNode, but
   * toColoredNode and toShapedNode pass their own colour instead.
   */
  private String color;
  private String labelText;
  private String labelColor;
  private String[] stripeColors;
  private List<Point2D> points;
  private Integer[] dashPattern;
  private Decoration decoration;
  private Double rotation;
  private Boolean arcSweep;
  private String imageName;
  /**
   * Sizes read by toSizedNode, which every ikon-based default node goes through.
   */
  private IconSize nodeSize;
  /**
   * Sizes read by toShapedNode. The wrapping constructor leaves this unset.
   */
  private IconSize shapeSize;

  /**
   * Wraps a NodeSource. Only nodeSize is filled in here, and buildNode does not read it on this
   * path.
   */
  private SmartIcon(NodeSource nodeSource) {
    this.nodeSource = nodeSource;
    // The size is stored, but the node comes from nodeSource.createNode, which is called without
    // sizes.
    this.nodeSize = new IconSize(25, 25, 25);
  }

  /**
   * Each factory below passes exactly one source argument (plus a colour for glyphs and labels)
   * and nulls for the rest. That is why a single buildNode branch matches for any instance built
   * here.
   */
  private SmartIcon(
      Ikon ikon,
      String color,
      String labelText,
      String labelColor,
      String[] stripeColors,
      String imageName,
      List<Point2D> points,
      Integer[] dashPattern,
      Decoration decoration,
      Double rotation,
      Boolean arcSweep,
      IconSize nodeSize,
      IconSize shapeSize) {
    this.ikon = ikon;
    this.color = color;
    this.labelText = labelText;
    this.labelColor = labelColor;
    this.stripeColors = stripeColors;
    this.imageName = imageName;
    this.points = points;
    this.dashPattern = dashPattern;
    this.decoration = decoration;
    this.rotation = rotation;
    this.arcSweep = arcSweep;
    this.nodeSize = nodeSize;
    this.shapeSize = shapeSize;
  }

  /**
   * Glyph icon with no fixed colour. toSizedNode gives a 24x18 box holding a glyph of size 17, and
   * toShapedNode gives a 25x25 box holding a glyph of size 25.
   */
  private static SmartIcon ofIkon(Ikon ikon) {
    return new SmartIcon(
        ikon, null, null, null, null, null, null, null, null, null, null, new IconSize(24, 18, 17), new IconSize(25, 25, 25));
  }

  private static SmartIcon ofIkon(Ikon ikon, String color) {
    return new SmartIcon(
        ikon, color, null, null, null, null, null, null, null, null, null, new IconSize(24, 18, 17), new IconSize(25, 25, 25));
  }

  /**
   * The depth of 10 in nodeSize and 14 in shapeSize becomes the badge's font size. For example,
   * toShapedNode draws a 30x22 flag with size-14 text.
   */
  private static SmartIcon ofLabel(String label, String color) {
    return new SmartIcon(
        null, null, label, color, null, null, null, null, null, null, null, new IconSize(24, 18, 10),
        new IconSize(30, 22, 14));
  }

  /**
   * Accepts one colour (all four squares share it) or four colours (one per square). createStripes
   * reads it that way.
   */
  private static SmartIcon ofStripes(String... colors) {
    return new SmartIcon(
        null, null, null, null, colors, null, null, null, null, null, null, new IconSize(24, 18, 10),
        new IconSize(30, 22, 14));
  }

  private static SmartIcon ofImage(String imageName) {
    return new SmartIcon(null, null, null, null, null, imageName, null, null, null, null, null, new IconSize(24, 18, 17),
        new IconSize(25, 25, 25));
  }

  private static SmartIcon ofPoints(List<Point2D> points) {
    return new SmartIcon(
        null, null, null, null, null, null, points, null, null, null, null, new IconSize(24, 18, 17),
        new IconSize(25, 25, 25));
  }

  private static SmartIcon ofDashes(Integer[] dashPattern) {
    return new SmartIcon(
        null, null, null, null, null, null, null, dashPattern, null, null, null, new IconSize(24, 18, 17),
        new IconSize(25, 25, 25));
  }

  private static SmartIcon ofDecoration(Decoration decoration, Double rotation) {
    return new SmartIcon(
        null, null, null, null, null, null, null, null, decoration, rotation, null, new IconSize(24, 18, 17),
        new IconSize(25, 25, 25));
  }

  /**
   * The flag only picks which end the arc starts from. createArc shows the two paths.
   */
  private static SmartIcon ofArc(Boolean rotation) {
    return new SmartIcon(
        null, null, null, null, null, null, null, null, null, null, rotation, new IconSize(24, 18, 17),
        new IconSize(25, 25, 25));
  }

  /**
   * Only the wrapped icon's glyph is handed to the badge, so the source icon's colour, label or
   * other fields do not carry over.
   */
  public static SmartIcon withCount(SmartIcon icon, int count, StringProperty visible) {
    return new SmartIcon(new CountBadge(icon.ikon, count, visible));
  }

  /**
   * Like withCount, this passes on only icon.ikon. A non-glyph source icon therefore contributes a
   * null glyph.
   */
  public static SmartIcon withBackground(SmartIcon icon, RingIconBackgroundColor backgroundColor) {
    return new SmartIcon(new BackgroundIcon(icon.ikon, backgroundColor));
  }

  /**
   * The glyph and the boolean expression go to BoundIcon, which builds the node when buildNode
   * runs.
   */
  public static SmartIcon withBinding(SmartIcon icon, BooleanExpression binding) {
    return new SmartIcon(new BoundIcon(icon.ikon, binding));
  }

  /**
   * Fixed 32x30 box with a glyph of size 30, using the icon's stored colour.
   */
  public Node toLargeNode() {
    return buildNode(32, 30, 30, this.color);
  }

  public Node toNode() {
    return toNodeWithDefaults();
  }

  /**
   * Standard 24x18 box with glyph size 17. targetColor replaces the stored colour, but only the
   * glyph branch of buildNode reads it.
   */
  public Node toColoredNode(String targetColor) {
    return buildNode(24, 18, 17, targetColor);
  }

  public Node toSizedNode() {
    return buildNode(nodeSize.getWidth(), nodeSize.getHeight(), nodeSize.getDepth(), this.color);
  }

  /**
   * Builds a new node on every call, so one SmartIcon can appear in several scenes at once. Width
   * and height size the glyph box, label and image. Depth is the glyph or label font size.
   * Polygons, dashes, decorations and arcs draw at their own fixed coordinates.
   */
  public Node buildNode(int width, int height, int depth, String targetColor) {
    // ! Order not important.
    Node node;
    if (nodeSource != null) {
      node = nodeSource.createNode();
    } else if (ikon != null) {
      // The glyph is sized by depth and then centred in a VBox that is clamped to exactly width x
      // height. A smaller glyph keeps its box, so icons line up in menus.
      FontIcon fontIcon = createFontIcon(ikon, depth, targetColor);
      VBox vBox = new VBox(fontIcon);
      vBox.setAlignment(Pos.CENTER);
      vBox.setMinSize(width, height);
      vBox.setMaxSize(width, height);
      node = vBox;
    } else if (labelText != null) {
      // Uses labelColor rather than targetColor, so colour overrides passed to buildNode do not
      // recolour badges.
      node = createLabel(labelText, labelColor, width, height, depth);
    } else if (stripeColors != null) {
      node = createStripes(stripeColors, width, height, depth);
    } else if (imageName != null) {
      node = createImage(imageName, width, height);
    } else if (points != null) {
      node = createPolygon(points);
    } else if (dashPattern != null) {
      node = createDashes(dashPattern);
    } else if (decoration != null) {
      node = createDecoration(decoration, rotation);
    } else if (arcSweep != null) {
      node = createArc(arcSweep);
    } else {
      // Fallback for an instance with no source field set. It shows a question mark instead of
      // failing.
      node = new Label("?");
    }
    return node;
  }

  /**
   * Both arcs span 10 units between (0,5) and (10,5) with radius 2.5. As in SVG arcs, radii too
   * small for the endpoints are scaled up, giving a half circle. With the sweep flag fixed at
   * false, swapping the start and end points flips which side the arc bulges toward.
   */
  private static Node createArc(Boolean sweep) {
    // Unboxes the flag. buildNode only calls this after checking that arcSweep is non-null.
    if (sweep)
      return new Path(new MoveTo(10, 5), new ArcTo(2.5, 2.5, 0.0, 0, 5, false, false));
    else
      return new Path(new MoveTo(0, 5), new ArcTo(2.5, 2.5, 0.0, 10, 5, false, false));
  }

  /**
   * Same result as toNode and toNodeWithDefaults: all three end in toSizedNode.
   */
  public Node toDefaultNode() {
    return toSizedNode();
  }

  public Node toNodeWithDefaults() {
    return toSizedNode();
  }

  /**
   * Icon that opens the given URL in the external browser when clicked.
   */
  public Node toClickableNode(int width, int height, String url) {
    // Depth is set to height, so a glyph fills the requested height. For example, (20, 16, url)
    // gives a 20x16 box with a size-16 glyph. The null colour leaves the style's default colour in
    // place.
    Node icon = buildNode(width, height, height, null);
    // Adds the pointer style class to the icon node.
    icon.getStyleClass().add("pointer");
    icon.addEventHandler(MouseEvent.MOUSE_CLICKED, (e) -> {
      // Any Throwable from opening the browser is caught and reported, so a failed open does not
      // escape into JavaFX event dispatch.
      try {
        SolriRelApplication.openUrlInExternalBrowser(url);
      } catch (Throwable err) {
        ErrorReporter.report(err);
      }
    });
    return icon;
  }

  public Node toShapedNode(IconColor color) {
    // The colour comes from the IconColor argument, not the stored colour. As with toColoredNode,
    // only glyph icons take it.
    return buildNode(shapeSize.getWidth(), shapeSize.getHeight(), shapeSize.getDepth(), color.getColor());
  }

  private static Node createDecoration(Decoration decoration, Double rotation) {
    // The Decoration enum supplies the geometry as path elements.
    Path path = new Path(decoration.toShape().toPathElements());
    // Rotation is in degrees about the node's centre. The left and right arrows below use -90 and
    // 90 on the same shape.
    path.setRotate(rotation);
    // Strokes the shape with the default foreground colour instead of the colour carried by the
    // icon.
    ColorParser.getInstance().parse("-color-fg-default").apply().to(path);
    return path;
  }

  private static Node createDashes(Integer[] dashPattern) {
    Path path = new Path(new MoveTo(0, 5), new LineTo(10, 5));
    Style style = ColorParser.getInstance().parse("-color-fg-default");
    // An empty pattern (emptyBars) skips both calls and applies only the base foreground style.
    // For example, {1, 2} asks for 1-unit dashes with 2-unit gaps at stroke width 1.
    if (dashPattern != null && dashPattern.length > 0) {
      style.withStrokeWidth(1);
      style.withDashes(dashPattern);
    }
    style.apply().to(path);
    return path;
  }

  /**
   * Expects at least one point: an empty list makes get(0) throw.
   */
  private static Node createPolygon(List<Point2D> points) {
    List<PathElement> elements = new ArrayList<>();
    elements.add(new MoveTo(points.get(0).getX(), points.get(0).getY()));
    // Draws a line to each later point in order. ClosePath then joins the last point back to the
    // first. For squareShape this gives MoveTo(0,0), LineTo(16,0), LineTo(16,16), LineTo(0,16),
    // and a close back to (0,0).
    points.stream().skip(1).map(p -> new LineTo(p.getX(), p.getY())).forEach(elements::add);
    elements.add(new ClosePath());
    return new Path(elements);
  }

  private static Node createImage(String imageName, int width, int height) {
    VBox vb = new VBox();
    vb.setAlignment(Pos.CENTER);
    // Loads the resource from the classpath under /images, so imageName is a file name relative to
    // that folder.
    InputStream stream = SmartIcon.class.getResourceAsStream("/images/" + imageName);
    ImageView imgView;
    // Names ending in .svg are loaded already scaled to fit width x height with aspect ratio kept
    // and smoothing on, and the box is clamped to that size. Other images, such as the two PNG
    // icons below, keep their natural size and an unclamped box.
    if (imageName.endsWith(".svg")) {
      imgView = new ImageView(new Image(stream, width, height, true, true));
      vb.setMinSize(width, height);
      vb.setMaxSize(width, height);
    } else {
      imgView = new ImageView(new Image(stream));
    }
    vb.getChildren().add(imgView);
    return vb;
  }

  private static FontIcon createFontIcon(Ikon ikon, int size, String color) {
    FontIcon fi = new FontIcon(ikon);
    IconLibrary lib = IconLibrary.forIkon(ikon);
    // The font family from the glyph's library must be set, or the glyph codepoint would render in
    // the wrong font. Size is the depth passed down from buildNode.
    Style style = ColorParser.getInstance().withFontFamily(lib.getFontFamily()).withSize(size);
    // With no colour given, no colour is added, and the style's default colour applies.
    if (color != null) {
      style.withColor(color);
    }
    style.apply().to(fi);
    return fi;
  }

  private static Label createLabel(String label, String color, int width, int height, int size) {
    SVGPath flagShape = new SVGPath();
    // A 32x20 flag starting at y=2: right 29, a 3x3 diagonal cutting the top-right corner, down
    // 17, back left 32, then closed.
    flagShape.setContent("M 0 2 m 0 0 l 29 0 l 3 3 l 0 17 l -32 0 z");
    Label node = new Label(label);
    // Clamping both min and max fixes the badge box, for example 24x18 by default or 30x22 via
    // toShapedNode. The shape is then fitted into that box.
    node.setMinSize(width, height);
    node.setMaxSize(width, height);
    node.setShape(flagShape);
    node.setTextAlignment(TextAlignment.CENTER);
    node.setAlignment(Pos.CENTER);
    // The badge colour becomes the background and the text is white. The size argument is the font
    // size taken from depth.
    ColorParser.getInstance().withBackground(color).withTextColor("#FFFFFF").withSize(size).withOpacity(0.0)
        .withWeight(1).withItalic(false).withPadding(0).apply().to(node);
    return node;
  }

  private static Pane createStripes(String[] colors, int width, int height, int size) {
    // The assert only runs when assertions are enabled. Otherwise, any length other than four uses
    // only colors[0], and an empty array throws when colors[0] is read.
    assert colors.length == 4 || colors.length == 1;
    GridPane gp = new GridPane();
    gp.setHgap(1);
    gp.setVgap(1);
    // Square index i goes to column i % 2 and row i / 2, filling the 2x2 grid row by row: 0
    // top-left, 1 top-right, 2 bottom-left, 3 bottom-right. With 1-unit gaps the grid is 21x21.
    for (int i = 0; i < 4; i++) {
      Rectangle rs = new Rectangle(10, 10);
      // The value is written into inline CSS, so a named colour such as -fx-accent-pls must be
      // defined in the applied stylesheet for the square to be filled.
      rs.setStyle("-fx-fill:" + (colors.length == 4 ? colors[i] : colors[0]));
      gp.add(rs, i % 2, i / 2);
    }
    return gp;
  }

  /**
   * Each field holds its own instance, even when two fields share a glyph, as archive and
   * archiveBackup do. Glyph icons get their size from the factory defaults at the time toNode,
   * toShapedNode or the others are called.
   */
  public static SmartIcon idBadge = SmartIcon.ofIkon(FontAwesome.ID_BADGE);
  public static SmartIcon exclamationTriangle = SmartIcon.ofIkon(FontAwesome.EXCLAMATION_TRIANGLE);
  public static SmartIcon addressBook = SmartIcon.ofIkon(FontAwesome.ADDRESS_BOOK);
  public static SmartIcon filter = SmartIcon.ofIkon(FontAwesome.FILTER);
  public static SmartIcon archive = SmartIcon.ofIkon(FontAwesome.ARCHIVE);
  public static SmartIcon archiveBackup = SmartIcon.ofIkon(FontAwesome.ARCHIVE);
  public static SmartIcon arrowCircleDown = SmartIcon.ofIkon(FontAwesome.ARROW_CIRCLE_O_DOWN);
  public static SmartIcon arrowCircleLeft = SmartIcon.ofIkon(FontAwesome.ARROW_CIRCLE_O_LEFT);
  public static SmartIcon arrowCircleRight = SmartIcon.ofIkon(FontAwesome.ARROW_CIRCLE_O_RIGHT);
  public static SmartIcon arrowCircleUp = SmartIcon.ofIkon(FontAwesome.ARROW_CIRCLE_O_UP);
  public static SmartIcon filledArrowCircleRight = SmartIcon.ofIkon(FontAwesome.ARROW_CIRCLE_RIGHT);
  public static SmartIcon arrowDown = SmartIcon.ofIkon(FontAwesome.ARROW_DOWN);
  public static SmartIcon arrowRight = SmartIcon.ofIkon(FontAwesome.ARROW_RIGHT);
  public static SmartIcon arrowUp = SmartIcon.ofIkon(FontAwesome.ARROW_UP);
  public static SmartIcon arrowsAlt = SmartIcon.ofIkon(FontAwesome.ARROWS_ALT);
  public static SmartIcon arrowsHorizontal = SmartIcon.ofIkon(FontAwesome.ARROWS_H);
  public static SmartIcon arrowsVertical = SmartIcon.ofIkon(FontAwesome.ARROWS_V);
  public static SmartIcon bold = SmartIcon.ofIkon(FontAwesome.BOLD);
  public static SmartIcon checkCircle = SmartIcon.ofIkon(FontAwesome.CHECK_CIRCLE);
  public static SmartIcon chevronCircleDown = SmartIcon.ofIkon(FontAwesome.CHEVRON_CIRCLE_DOWN);
  public static SmartIcon chevronCircleLeft = SmartIcon.ofIkon(FontAwesome.CHEVRON_CIRCLE_LEFT);
  public static SmartIcon chevronCircleRight = SmartIcon.ofIkon(FontAwesome.CHEVRON_CIRCLE_RIGHT);
  public static SmartIcon chevronCircleUp = SmartIcon.ofIkon(FontAwesome.CHEVRON_CIRCLE_UP);
  public static SmartIcon circle = SmartIcon.ofIkon(FontAwesome.CIRCLE);
  public static SmartIcon circleOutline = SmartIcon.ofIkon(FontAwesome.CIRCLE_O);
  public static SmartIcon cog = SmartIcon.ofIkon(FontAwesome.COG);
  public static SmartIcon cogs = SmartIcon.ofIkon(FontAwesome.COGS);
  public static SmartIcon commenting = SmartIcon.ofIkon(FontAwesome.COMMENTING);
  public static SmartIcon compress = SmartIcon.ofIkon(FontAwesome.COMPRESS);
  public static SmartIcon connectDevelop = SmartIcon.ofIkon(FontAwesome.CONNECTDEVELOP);
  public static SmartIcon copy = SmartIcon.ofIkon(FontAwesome.COPY);
  public static SmartIcon database = SmartIcon.ofIkon(FontAwesome.DATABASE);
  public static SmartIcon importAmos = SmartIcon.ofIkon(FontAwesome.SITEMAP);
  public static SmartIcon laptop = SmartIcon.ofIkon(FontAwesome.LAPTOP);
  public static SmartIcon cloud = SmartIcon.ofIkon(FontAwesome.CLOUD);
  public static SmartIcon caretSquareDown = SmartIcon.ofIkon(FontAwesome.CARET_SQUARE_O_DOWN);
  public static SmartIcon barChart = SmartIcon.ofIkon(FontAwesome.BAR_CHART);
  public static SmartIcon download = SmartIcon.ofIkon(FontAwesome.DOWNLOAD);
  public static SmartIcon edit = SmartIcon.ofIkon(FontAwesome.EDIT);
  public static SmartIcon ellipsisH = SmartIcon.ofIkon(FontAwesome.ELLIPSIS_H);
  public static SmartIcon expand = SmartIcon.ofIkon(FontAwesome.EXPAND);
  public static SmartIcon facebook = SmartIcon.ofIkon(FontAwesome.FACEBOOK);
  public static SmartIcon fileArchive = SmartIcon.ofIkon(FontAwesome.FILE_ARCHIVE_O);
  public static SmartIcon fileCode = SmartIcon.ofIkon(FontAwesome.FILE_CODE_O);
  public static SmartIcon fileExcel = SmartIcon.ofIkon(FontAwesome.FILE_EXCEL_O);
  public static SmartIcon fileImage = SmartIcon.ofIkon(FontAwesome.FILE_IMAGE_O);
  public static SmartIcon fileOutline = SmartIcon.ofIkon(FontAwesome.FILE_O);
  /**
   * The fixed colour here is used by toNode and toLargeNode. toColoredNode and toShapedNode
   * replace it.
   */
  public static SmartIcon fileOutlineColored = SmartIcon.ofIkon(FontAwesome.FILE_O, "#5936b3");
  public static SmartIcon fileZip = SmartIcon.ofIkon(FontAwesome.FILE_ZIP_O);
  public static SmartIcon files = SmartIcon.ofIkon(FontAwesome.FILES_O);
  public static SmartIcon folderOutline = SmartIcon.ofIkon(FontAwesome.FOLDER_O);
  public static SmartIcon folderOpen = SmartIcon.ofIkon(FontAwesome.FOLDER_OPEN);
  public static SmartIcon font = SmartIcon.ofIkon(FontAwesome.FONT);
  public static SmartIcon genderless = SmartIcon.ofIkon(FontAwesome.GENDERLESS);
  public static SmartIcon handPaperOutline = SmartIcon.ofIkon(FontAwesome.HAND_PAPER_O);
  public static SmartIcon hourglassEnd = SmartIcon.ofIkon(FontAwesome.HOURGLASS_END);
  public static SmartIcon institution = SmartIcon.ofIkon(FontAwesome.INSTITUTION);
  public static SmartIcon italic = SmartIcon.ofIkon(FontAwesome.ITALIC);
  public static SmartIcon keyboardOutline = SmartIcon.ofIkon(FontAwesome.KEYBOARD_O);
  public static SmartIcon language = SmartIcon.ofIkon(FontAwesome.LANGUAGE);
  public static SmartIcon linkedin = SmartIcon.ofIkon(FontAwesome.LINKEDIN);
  public static SmartIcon lock = SmartIcon.ofIkon(FontAwesome.LOCK);
  public static SmartIcon magnet = SmartIcon.ofIkon(FontAwesome.MAGNET);
  public static SmartIcon minusSquareOutline = SmartIcon.ofIkon(FontAwesome.MINUS_SQUARE_O);
  public static SmartIcon mousePointer = SmartIcon.ofIkon(FontAwesome.MOUSE_POINTER);
  public static SmartIcon paintBrush = SmartIcon.ofIkon(FontAwesome.PAINT_BRUSH);
  public static SmartIcon paste = SmartIcon.ofIkon(FontAwesome.PASTE);
  public static SmartIcon pictureOutline = SmartIcon.ofIkon(FontAwesome.PICTURE_O);
  public static SmartIcon pieChart = SmartIcon.ofIkon(FontAwesome.PIE_CHART);
  public static SmartIcon plusSquareOutline = SmartIcon.ofIkon(FontAwesome.PLUS_SQUARE_O);
  public static SmartIcon question = SmartIcon.ofIkon(FontAwesome.QUESTION);
  public static SmartIcon questionCircle = SmartIcon.ofIkon(FontAwesome.QUESTION_CIRCLE);
  public static SmartIcon questionCircleOutline = SmartIcon.ofIkon(FontAwesome.QUESTION_CIRCLE_O);
  public static SmartIcon repeat = SmartIcon.ofIkon(FontAwesome.REPEAT);
  public static SmartIcon signOut = SmartIcon.ofIkon(FontAwesome.SIGN_OUT);
  public static SmartIcon sortAlphaAsc = SmartIcon.ofIkon(FontAwesome.SORT_ALPHA_ASC);
  public static SmartIcon sortAlphaDesc = SmartIcon.ofIkon(FontAwesome.SORT_ALPHA_DESC);
  public static SmartIcon sortNumericAsc = SmartIcon.ofIkon(FontAwesome.SORT_NUMERIC_ASC);
  public static SmartIcon sortNumericDesc = SmartIcon.ofIkon(FontAwesome.SORT_NUMERIC_DESC);
  public static SmartIcon table = SmartIcon.ofIkon(FontAwesome.TABLE);
  public static SmartIcon timesCircle = SmartIcon.ofIkon(FontAwesome.TIMES_CIRCLE);
  /**
   * CSS looked-up colour names are passed through as-is, so these two follow the active theme,
   * unlike the hex-coloured variants.
   */
  public static SmartIcon tintDefault = SmartIcon.ofIkon(FontAwesome.TINT, "-color-fg-default");
  public static SmartIcon tintAccent = SmartIcon.ofIkon(FontAwesome.TINT, "-color-accent-fg");
  public static SmartIcon transgender = SmartIcon.ofIkon(FontAwesome.TRANSGENDER);
  public static SmartIcon trash = SmartIcon.ofIkon(FontAwesome.TRASH);
  public static SmartIcon trashWhite = SmartIcon.ofIkon(FontAwesome.TRASH, "#FFFFFF");
  public static SmartIcon twitter = SmartIcon.ofIkon(FontAwesome.TWITTER);
  public static SmartIcon underline = SmartIcon.ofIkon(FontAwesome.UNDERLINE);
  public static SmartIcon undo = SmartIcon.ofIkon(FontAwesome.UNDO);
  public static SmartIcon unlockAlt = SmartIcon.ofIkon(FontAwesome.UNLOCK_ALT);
  public static SmartIcon user = SmartIcon.ofIkon(FontAwesome.USER);
  public static SmartIcon users = SmartIcon.ofIkon(FontAwesome.USERS);
  public static SmartIcon warning = SmartIcon.ofIkon(FontAwesome.WARNING);
  public static SmartIcon warningWhite = SmartIcon.ofIkon(FontAwesome.WARNING, "#ffffff");
  public static SmartIcon youtube = SmartIcon.ofIkon(FontAwesome.YOUTUBE);
  public static SmartIcon magic = SmartIcon.ofIkon(FontAwesome.MAGIC);
  public static SmartIcon marsStroke = SmartIcon.ofIkon(FontAwesome.MARS_STROKE);

  /**
   * Calculate menu icons of the algorithms (AlgorithmPlugin): estimations, resampling and
   * prediction methods, and the methods that compare or find groups.
   */
  public static final SmartIcon ALGORITHM = SmartIcon.ofIkon(FontAwesome.COG);
  /**
   * Same glyph as cogs, held as a separate final instance.
   */
  public static final SmartIcon ALGORITHM_ADVANCED = SmartIcon.ofIkon(FontAwesome.COGS);
  public static final SmartIcon ALGORITHM_GROUPS = SmartIcon.ofIkon(FontAwesome.USERS);


  /**
   * These glyphs come from the Material set, so forIkon resolves them to the Material font family.
   */
  public static SmartIcon materialArrowBack = SmartIcon.ofIkon(Material.ARROW_BACK);
  public static SmartIcon materialBackup = SmartIcon.ofIkon(Material.BACKUP);


  /**
   * Glyphs from the solid set, which forIkon maps to the solid font family.
   */
  public static SmartIcon userCog = SmartIcon.ofIkon(FontAwesomeSolid.USER_COG);
  public static SmartIcon highlighter = SmartIcon.ofIkon(FontAwesomeSolid.HIGHLIGHTER);
  public static SmartIcon layerGroup = SmartIcon.ofIkon(FontAwesomeSolid.LAYER_GROUP);
  public static SmartIcon bookReader = SmartIcon.ofIkon(FontAwesomeSolid.BOOK_READER);


  /**
   * Flag-shaped text badges whose background comes from the named CSS accent colour.
   */
  public static SmartIcon plsBadge = SmartIcon.ofLabel("PLS", "-fx-accent-pls");
  public static SmartIcon regressionBadge = SmartIcon.ofLabel("MR", "-fx-accent-regression");
  public static SmartIcon processBadge = SmartIcon.ofLabel("PRC", "-fx-accent-process");
  public static SmartIcon cbsemBadge = SmartIcon.ofLabel("CBS", "-fx-accent-cbsem");
  public static SmartIcon gscBadge = SmartIcon.ofLabel("GSC", "-fx-accent-gsca");

  /**
   * With one colour, all four squares take that colour.
   */
  public static SmartIcon plsLabel = SmartIcon.ofStripes("-fx-accent-pls");
  public static SmartIcon regressionLabel = SmartIcon.ofStripes("-fx-accent-regression");
  public static SmartIcon processLabel = SmartIcon.ofStripes("-fx-accent-process");
  public static SmartIcon cbsemLabel = SmartIcon.ofStripes("-fx-accent-cbsem");
  public static SmartIcon gscLabel = SmartIcon.ofStripes("-fx-accent-gsca");
  /**
   * Four colours fill the grid row by row: the first two on top, the last two underneath.
   */
  public static SmartIcon allStagesLabel = SmartIcon.ofStripes(
      "-fx-accent-pls", "-fx-accent-process", "-fx-accent-cbsem", "-fx-accent-gsca");

  public static SmartIcon warningImage = SmartIcon.ofImage("warning.png");
  public static SmartIcon logoImage = SmartIcon.ofImage("solrirel_logo.png");

  /**
   * The empty pattern draws a plain solid line. The other two draw dashed lines with the given
   * dash and gap lengths.
   */
  public static SmartIcon emptyBars = SmartIcon.ofDashes(new Integer[] {});
  public static SmartIcon barsOneTwo = SmartIcon.ofDashes(new Integer[] {1, 2});
  public static SmartIcon barsTwoTwo = SmartIcon.ofDashes(new Integer[] {2, 2});

  /**
   * Left runs from (0,5) to (10,5), and right runs from (10,5) back to (0,5).
   */
  public static SmartIcon arcLeft = SmartIcon.ofArc(false);
  public static SmartIcon arcRight = SmartIcon.ofArc(true);

  /**
   * The same shape is rotated -90 or 90 degrees to point left or right.
   */
  public static SmartIcon arrowDecorationLeft = SmartIcon.ofDecoration(Decoration.ARROW, -90d);
  public static SmartIcon arrowDecorationRight = SmartIcon.ofDecoration(Decoration.ARROW, 90d);
  public static SmartIcon filledArrowLeft = SmartIcon.ofDecoration(Decoration.FILLED_ARROW, -90d);
  public static SmartIcon filledArrowRight = SmartIcon.ofDecoration(Decoration.FILLED_ARROW, 90d);
  public static SmartIcon diamondDecoration = SmartIcon.ofDecoration(Decoration.DIAMOND, 0d);
  /**
   * The rotation is still applied, to whatever geometry NONE supplies.
   */
  public static SmartIcon noDecoration = SmartIcon.ofDecoration(Decoration.NONE, 90d);
  public static SmartIcon squareDecoration = SmartIcon.ofDecoration(Decoration.SQUARE, 0d);

  /**
   * All three shapes fit a 16x16 square from (0,0), so they match in size when drawn as path
   * nodes.
   */
  public static SmartIcon squareShape = SmartIcon.ofPoints(List.of(new Point2D(0, 0), new Point2D(16, 0), new Point2D(16, 16), new Point2D(0, 16)));
  /**
   * Six corners, with points at mid-height on the left and right edges.
   */
  public static SmartIcon hexagonShape = SmartIcon.ofPoints(List.of(new Point2D(3, 0), new Point2D(12, 0), new Point2D(16, 8), new Point2D(12, 16), new Point2D(4, 16), new Point2D(0, 8)));
  public static SmartIcon octagonShape = SmartIcon.ofPoints(List.of(new Point2D(5, 0), new Point2D(11, 0), new Point2D(16, 5), new Point2D(16, 11), new Point2D(11, 16), new Point2D(5, 16), new Point2D(0, 11), new Point2D(0, 5)));
}
