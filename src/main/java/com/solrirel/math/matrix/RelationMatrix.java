/*
 * Holds a square 0/1 relation over one element list, where cell (from, to) = 1 records an edge
 * from "from" to "to", stored by BaseMatrix and read through valueAt/get by element or by index.
 * Queries build on directPredecessors, which scans one column: allPredecessors and toReachMatrix
 * extend it to reachability, and topologicalSort orders nodes after everything that reaches them.
 * The minimal and non-minimal members split columns on in-degree zero. Pair streams walk the cells
 * by index, while equals and hashCode compare cell values through the headers.
 */
package com.solrirel.math.matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

public class RelationMatrix<R> extends BaseMatrix<R, R> {

    private static final long serialVersionUID = -6359180485045888946L;

    private RelationMatrix(Relation<R, R> relation) {
        super(relation);
    }

    private RelationMatrix(Relation<R, R> elements, int[] args) {
        super(elements, args);
    }

    public RelationMatrix(int size) {
        super(size, size);
    }

    public RelationMatrix(int size, int[] args) {
        super(size, size, args);
    }

    public RelationMatrix(List<R> elements) {
        super(elements, elements);
    }

    public RelationMatrix(List<R> elements, int[] args) {
        super(elements, elements, args);
    }

    /**
     * Builds a matrix over the current headers plus e, then copies every old cell by header, so
     * e's new row and column keep their initial values.
     */
    public RelationMatrix<R> extend(R e) {
        List<R> l = new ArrayList<>(getColumnHeaders());
        l.add(e);
        var R = new RelationMatrix<>(l);

        //ToDo Simplify with copy
        for (R a : getColumnHeaders()) {
            for (R b : getRowHeaders()) {
                R.setEdgeValue(b, a, valueAt(b, a));
            }
        }

        return R;
	}
	
	
	/**
	 * Direction is ignored: with only cell (2,5) set, both isComparable(2,5) and isComparable(5,2)
	 * are true.
	 */
	public boolean isComparable(int e1, int e2) {
        return get(e1, e2) == 1 || get(e2, e1) == 1;
    }

    public boolean isComparable(R e1, R e2) {
        return valueAt(e1, e2) == 1 || valueAt(e2, e1) == 1;
    }

    /**
     * Unlike isComparable, direction matters, so holds(5,2) is false when only (2,5) is set.
     */
    public boolean holds(int e1, int e2) {
        return get(e1, e2) == 1;
    }

    public boolean isStrictlyRelated(R e1, R e2) {
        return valueAt(e1, e2) == 1;
    }
	
	
	public RelationMatrix<R> copy() {
		// The cell array is duplicated with Arrays.copyOf, so edges later set on the copy do not
		// show up in this matrix's array.
		return new RelationMatrix<R>(getRowHeaders(), java.util.Arrays.<int[]>copyOf(getLayout(), getLayout().length));		
	}
	
	/**
	 * Cell (r, s) is 1 when s is reachable from r. The diagonal is set only for nodes on a cycle.
	 */
	public Matrix<R, R> toReachMatrix() {
		var res = new Matrix<R, R>(layout.getElements(), layout.getElements());
		for (var s : layout.getElements()) {
			// Each r that reaches s gets a 1 in column s, which builds the matrix one column at a
			// time.
			for (var r : allPredecessors(s)) {
			    res.setAt(r, s, 1.0);
			}
		}
		return res;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RelationMatrix) {
			// Cells are read from the other matrix by this matrix's headers, so matching sizes
			// plus equal values at those headers decide equality.
			var rmObj = (RelationMatrix<Object>)obj;
			if (this.rows() == rmObj.rows() && this.columns()==rmObj.columns()) {
				for (var r : getRowHeaders()) {
					for (var c : getColumnHeaders()) {
						if (valueAt(r,c) != rmObj.valueAt(r,c)) return false;
					}					
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}		
	}
	
	@Override
	public int hashCode() {
		// Without headers the hash mixes the size with the raw cell array.
		if (!this.hasRowHeaders()) {
			return 31*this.rows() + Arrays.hashCode(this.getLayout());
		} else {
			// With headers each nonzero cell adds its own term, and addition ignores order. A
			// single cell of value 1 at headers a, b gives rows + 31*(31*hash(a) + hash(b)) + 1.
			int result = this.rows();
			for (int i=0;i<this.rows();i++) {
				for (int j=0;j<this.columns();j++) {
					int currentVal = this.get(i, j);
					if (currentVal != 0) {						
						result+= 31*(31* Objects.hashCode(this.getRowHeader(i)) + Objects.hashCode(this.getColumnHeader(j)))+ currentVal;
					}
				}
			}
			return result;
		}
		
	}

    /**
     * Depth-first walk where the result list also serves as the visited set, so cycles end; each
     * contains check is linear.
     */
    public List<R> allPredecessors(R node) {
        List<R> result = new ArrayList<>();
        collectPredecessors(node, result);
        return result;
    }

    private void collectPredecessors(R node, List<R> result) {
        for (R predecessor : directPredecessors(node)) {
            if (!result.contains(predecessor)) {
                result.add(predecessor);
                collectPredecessors(predecessor, result);
            }
        }
    }

    public Matrix<R, String> minimalVector() {
        // A one-column vector with 1.0 at each column index whose in-degree is zero, and 0
        // elsewhere.
        Matrix<R, String> result = new Matrix<>(layout.size(), 1);
        for (int i = 0; i < getColumnHeaders().size(); i++) {
            if (inDegree(i) == 0) {
                result.set(i, 0, 1.0);
            }
        }
        return result;
    }

	@Deprecated
	public List<R> minimalElements() {
		List<R> result = new ArrayList<>();
		for (int i = 0; i < getColumnHeaders().size(); i++) {
			if (inDegree(i) == 0) {
				result.add(getColumnHeader(i));
			}
		}
		return result;
	}
	
	public int[] minimalIndices() {
		// Together with nonMinimalIndices this splits every column index into exactly one of the
		// two arrays.
		return IntStream.range(0, columns()).filter(i-> inDegree(i) == 0).toArray();
	}
	
	public int[] nonMinimalIndices() {
		return IntStream.range(0, columns()).filter(i-> inDegree(i) > 0).toArray();
	}
	
	public List<R> nonMinimalElements() {
		List<R> result = new ArrayList<>();
		for (int i = 0; i < getColumnHeaders().size(); i++) {
			if (inDegree(i) > 0) {
				result.add(getColumnHeader(i));
			}
		}
		return result;
	}
	
	/**
	 * Predecessors of a node are the rows holding 1 in that node's column.
	 */
	public List<R> directPredecessors(R node) {
		List<R> result = new ArrayList<>();
		for (R r : getRowHeaders()) {						
			if (valueAt(r, node)==1) {
				result.add(r);
			}
		}
		return result;
	}
	
	public int[] indicesRelatedTo(int j) {
		// Sized by inDegree(j) and filled with the rows holding 1 in column j, so the two counts
		// must match.
		int[] result = new int[inDegree(j)];
		int k = 0;
		for (int i=0;i<rows();i++) {
			if (get(i,j)==1) {
				result[k]=i;
				k++;
			}
		}
		return result;
	}

    public RelationMatrix<R> restrictTo(R sub) {
        return restrictToIndex(layout.indexOf(sub));
    }

    public RelationMatrix<R> restrictToIndex(int sub) {
        // Removes the element at index sub. If no pairs remain, an empty size-0 matrix is
        // returned. Otherwise the remaining cells are copied by header from this matrix.
        var r = (Relation<R, R>)layout.without(sub);
        var result = new RelationMatrix<R>(0);
        if (!r.getPairs().isEmpty()) {
            result = new RelationMatrix<>(r);
            for (var c : result.getColumnHeaders()) {
                for (var r1 : result.getRowHeaders()) {
                    result.setEdgeValue(r1, c, valueAt(r1, c));
                }
            }
        }

        return result;
    }


    public void addEdge(int from, int to) {
        setEdge(from, to, 1);
	}

    public void addEdge(R from, R to) {
        setEdgeValue(from, to, 1);
    }

    public void removeEdge(int from, int to) {
        setEdge(from, to, 0);
    }

	/**
	 * Replaces headers with their ElementLabels labels and reuses this matrix's layout. Without
	 * headers it falls back to a column-count matrix, then carries over the name key, corner text
	 * and cell styles.
	 */
	@Override
	public HeaderMatrix<String,String,Integer> toHeaderMatrix() {								
		// ToDo: Kan man det här effektivare?
		int cols = this.columns();
		
		List<R> colHeaders = this.getColumnHeaders();
		
		RelationMatrix<String> result;
		if (CollectionUtils.isNotEmpty(colHeaders)) {
			result = new RelationMatrix<>(colHeaders.stream().map(ElementLabels::toLabel)
					.collect(Collectors.toList()), this.getLayout());
		} else {			
			result = new RelationMatrix<>(cols, this.getLayout());
		}			
						
		result.setNameKey(this.getNameKey());				
		result.setLeftCornerDescription(this.getLeftCornerDescription());
		result.setCellStyles(this.getCellStyles());
		return result;
	}

    public List<R> topologicalSort() {
        // Visits every row header as a start. Nodes already placed are skipped, so each appears
        // once. With cell (a,b) = 1, visiting b first recurses into a, giving [a, b].
        var result = new ArrayList<R>();
        var temporaryMarks = new HashSet<R>();
        this.getRowHeaders().forEach(v -> visitTopological(v, result, temporaryMarks));
        return result;
    }

    private void visitTopological(R v, List<R> result, Set<R> temporaryMarks) {
        if (result.contains(v)) return;
        // A node already on the current path means a cycle, so the walk returns there instead of
        // recursing forever. On a cycle the order is only partial.
        if (!temporaryMarks.add(v)) return;
        directPredecessors(v).forEach(p-> visitTopological(p, result, temporaryMarks));
        temporaryMarks.remove(v);
        // Appended after all its predecessors, so every node comes after the nodes that reach it.
        result.add(v);
    }

    public Stream<IndexPair> relatedPairs(boolean includingSelf) {
		List<IndexPair> pairs = new ArrayList<>();
		for (int i = 0; i < rows(); i++) {
			// Only j <= i is scanned, so each unordered pair appears once as (larger, smaller).
			// With three elements and only edge 0→2, this gives (2,0), plus the three diagonal
			// pairs when includingSelf is set.
			for (int j = 0; j <= i; j++) {
				if ((includingSelf && i == j) || isComparable(i, j)) {
					pairs.add(new IndexPair(i, j));
				}
			}
		}
		return pairs.stream();
	}

    public Stream<IndexPair> unrelatedPairs(boolean includingSelf) {
        List<IndexPair> pairs = new ArrayList<>();
        for(int i = 0; i < rows(); i++) {
            for(int j = 0; j <= i; j++) {
                // A diagonal cell without a self-edge is not comparable, so it is returned even
                // when includingSelf is false.
                if ((includingSelf && i == j) || !isComparable(i, j)) {
                    pairs.add(new IndexPair(i, j));
                }
            }
        }
        return pairs.stream();
    }

    public Stream<IndexPair> directPairs() {
        List<IndexPair> pairs = new ArrayList<>();
        for(int i = 0; i < rows(); i++) {
            // The full square is scanned, so each edge shows up once as an ordered (from, to)
            // pair.
            for(int j = 0; j < columns(); j++) {
                if(holds(i, j)) {
                    pairs.add(new IndexPair(i, j));
                }
            }
        }
        return pairs.stream();
    }

    public void forEachRelated(BiConsumer<Integer, Integer> consumer) {
        // Unlike relatedPairs this covers both triangles, so edge 0→2 calls the consumer with
        // (0,2) and (2,0).
        for (int i = 0; i < rows(); i++) {
            for (int j = 0; j < columns(); j++) {
                if (isComparable(i, j)) {
                    consumer.accept(i, j);
                }
            }
        }
    }
	public Matrix<R, R> toMatrix() {
		var res = new Matrix<R, R>(getRowHeaders(), getColumnHeaders());
		for (var r : getRowHeaders()) {
			for (var c : getColumnHeaders()) {
				// Each 0/1 cell is written as a double into a general Matrix with the same
				// headers.
				res.setAt(r, c, valueAt(r, c));
			}
		}
		return res;
	}
		
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to copy(), so the exception declared here is never thrown.
		return this.copy();
	}

	
}
